/*
 * Bundles email, username and password for registration, all non-null strings.
 */
package com.draneren.smarttimetable.data.network.models

data class RegisterRequest(
    val email: String,
    val username: String,
    val password: String
)
