/*
 * Reports whether the recovery challenge named by challengeId was verified.
 */
package com.draneren.smarttimetable.data.network.models

data class ParentPinRecoveryVerification(
    val challengeId: String,
    val verified: Boolean,
)
