/*
 * Holds a recovery challenge id with its expiry and resend cooldown.
 */
package com.draneren.smarttimetable.data.network.models

data class ParentPinRecoveryChallenge(
    val challengeId: String,
    val expiresIn: Int,
    val resendCooldown: Int,
)
