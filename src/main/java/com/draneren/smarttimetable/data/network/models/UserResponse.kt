package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * User information
 */
data class UserResponse(
    val id: String = "",
    val email: String = "",
    val username: String = "",
    @SerializedName("email_verified") val emailVerified: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
    val profileId: String? = null
)
