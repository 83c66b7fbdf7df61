package com.draneren.smarttimetable.data.network.models

// Request models
data class ResendOTPRequest(
  val email: String,
  val username: String? = null
)
