/*
 * Bundles a refresh token with a device id; neither may be null.
 */
package com.draneren.smarttimetable.data.network.models

data class RefreshTokenRequest(
  val refreshToken: String,
  val deviceId: String
)
