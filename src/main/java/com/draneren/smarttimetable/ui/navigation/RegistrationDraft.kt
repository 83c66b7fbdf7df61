package com.draneren.smarttimetable.ui.navigation

/**
 * Registration form data captured by the register screen.
 *
 * Invariants:
 *  - [email], [username], [password] are raw user input. The generated
 *    `toString` includes all three fields, the password too.
 */
internal data class RegistrationDraft(
    val email: String,
    val username: String,
    val password: String,
)
