/*
 * Pairs a recovery challenge id with the otp value to check.
 */
package com.draneren.smarttimetable.data.network.models

data class ParentPinRecoveryRequest(
    val challengeId: String,
    val otp: String,
)
