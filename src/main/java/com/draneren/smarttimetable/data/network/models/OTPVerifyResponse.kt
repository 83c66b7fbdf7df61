package com.draneren.smarttimetable.data.network.models

import com.google.gson.annotations.SerializedName

/**
 * Only expiresIn is renamed, read from "expires_in"; the other keys match the property names.
 */
data class OTPVerifyResponse(
  val user: UserResponse,
  val token: String,                    // Access token
  val refreshToken: String? = null,     // Refresh token for token renewal
  val sessionId: String? = null,        // Session identifier
  @SerializedName("expires_in")
  val expiresIn: Int? = null,           // Expiration time
  
)
