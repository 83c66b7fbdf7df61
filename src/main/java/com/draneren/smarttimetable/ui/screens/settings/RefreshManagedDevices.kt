package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.models.ManagedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the account's other devices in [scope]; the server lists them only for the primary
 * device, so any other device gets an empty list.
 */
fun refreshManagedDevices(
    scope: CoroutineScope,
    deviceFingerprint: String,
    loadingManagedDevices: MutableState<Boolean>,
    managedDevices: MutableState<List<ManagedDevice>>
) {
    scope.launch {
        // The flag is raised before the call and the list is replaced whole when it returns.
        // SettingsScreen disables each device's button while the flag is true.
        loadingManagedDevices.value = true
        managedDevices.value = ApiClient.getManagedDevices(deviceFingerprint)
        loadingManagedDevices.value = false
    }
}
