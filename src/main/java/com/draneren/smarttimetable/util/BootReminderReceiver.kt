package com.draneren.smarttimetable.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-registers reminder alarms after the device reboots or after the app is
 * upgraded/replaced — both events wipe AlarmManager-scheduled one-shots.
 *
 * The exact alarm re-arm logic lives in [ReminderLifecycle.rearm]; this class
 * filters system broadcasts and delegates.
 */
class BootReminderReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BOOT_REARM"
    }

    /**
     * Any other action is ignored, so only reboot and self-upgrade trigger a re-arm.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Exceptions are logged and swallowed, so a failed re-arm never crashes the
                // receiver.
                try {
                    ReminderLifecycle.rearm(context, deliverMissedTimers = true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to re-arm alarms after ${intent.action}", e)
                }
            }
            else -> Unit
        }
    }
}
