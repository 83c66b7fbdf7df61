/*
 * Cleanup for a Compose DisposableEffect: stops any ringtone preview still playing and clears the
 * shared state so nothing keeps a stale ringtone.
 */
package com.draneren.smarttimetable.ui.screens.settings

import android.media.Ringtone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PreviewRingtoneDisposer(
    private val previewRingtone: MutableState<Ringtone?>
) : DisposableEffectResult {
    override fun dispose() {
        previewRingtone.value?.stop()
        previewRingtone.value = null
    }
}
