/*
 * Couples a validity flag with optional error text, in the same shape as ResetValidation.
 */
package com.draneren.smarttimetable.ui.screens.auth

internal data class ValidationResult(val isValid: Boolean, val error: String = "")
