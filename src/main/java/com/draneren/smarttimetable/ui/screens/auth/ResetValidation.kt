/*
 * Pairs a validity flag with an error message that callers may omit.
 */
package com.draneren.smarttimetable.ui.screens.auth

internal data class ResetValidation(val isValid: Boolean, val error: String = "")
