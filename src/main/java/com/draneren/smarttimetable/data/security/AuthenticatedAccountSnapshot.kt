/*
 * Pairs an account id with an email; either being non-blank means registered.
 */
package com.draneren.smarttimetable.data.security

data class AuthenticatedAccountSnapshot(
    val userId: String,
    val email: String
) {
    val isRegistered: Boolean
        get() = userId.isNotBlank() || email.isNotBlank()
}
