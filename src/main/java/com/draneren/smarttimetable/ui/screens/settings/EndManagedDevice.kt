/*
 * Asks the server to force a logout of another managed device, showing progress and then the
 * outcome in managedDeviceStatus.
 */
package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draneren.smarttimetable.data.network.ApiClient
import com.draneren.smarttimetable.data.network.models.ManagedDevice

import kotlinx.coroutines.CoroutineScope

suspend fun endManagedDevice(
    device: ManagedDevice,
    deviceFingerprint: String,
    managedDeviceStatus: MutableState<String>,
    scope: CoroutineScope,
    loadingManagedDevices: MutableState<Boolean>,
    managedDevices: MutableState<List<ManagedDevice>>
) {
    // The name falls back to the device ID when it is null.
    managedDeviceStatus.value = "Ending ${device.deviceName ?: device.deviceId}..."
    // A failure replaces the message with a fixed text and drops the error detail.
    managedDeviceStatus.value =
        ApiClient.forceLogoutDevice(deviceFingerprint, device.deviceId).fold(
            onSuccess = { "Force logout queued for ${device.deviceName ?: device.deviceId}." },
            onFailure = { "Could not force logout this device." }
        )
    // Runs whether or not the logout call succeeded.
    refreshManagedDevices(
        scope = scope,
        deviceFingerprint = deviceFingerprint,
        loadingManagedDevices = loadingManagedDevices,
        managedDevices = managedDevices
    )
}
