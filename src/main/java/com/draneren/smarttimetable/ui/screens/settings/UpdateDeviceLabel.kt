/*
 * Sends the label's value at call time for this device to the server, ignoring the API result.
 */
package com.draneren.smarttimetable.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draneren.smarttimetable.data.network.ApiClient

suspend fun updateDeviceLabel(deviceFingerprint: String, deviceLabel: MutableState<String>) {
    ApiClient.updateDeviceLabel(deviceFingerprint, deviceLabel.value)
}
