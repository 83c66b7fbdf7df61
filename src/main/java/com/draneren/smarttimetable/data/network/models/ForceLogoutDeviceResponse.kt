/*
 * Holds the server's reply to a device force-logout request; its defaults mean not successful,
 * with zero sessions affected.
 */
package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

data class ForceLogoutDeviceResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("status")
    val status: String? = null,
    
    @SerializedName("targetDeviceId")
    val targetDeviceId: String? = null,
    
    @SerializedName("affectedSessions")
    val affectedSessions: Int = 0
)
