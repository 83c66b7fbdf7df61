package com.draneren.smarttimetable.ui.screens.auth

/**
 * The account password rules shared by sign-up and password reset: at least 6 characters, one
 * uppercase letter, one lowercase letter and one number. Each rule names the string key of its
 * checklist line and of its error message.
 */
internal object PasswordPolicy {

    const val MIN_LENGTH = 6

    internal enum class Rule(val labelKey: String, val errorKey: String, val test: (String) -> Boolean) {
        LENGTH("auth_password_rule_length", "auth_error_password_short", { it.length >= MIN_LENGTH }),
        UPPERCASE("auth_password_rule_uppercase", "auth_error_password_uppercase", { pw -> pw.any { it.isUpperCase() } }),
        LOWERCASE("auth_password_rule_lowercase", "auth_error_password_lowercase", { pw -> pw.any { it.isLowerCase() } }),
        NUMBER("auth_password_rule_number", "auth_error_password_number", { pw -> pw.any { it.isDigit() } })
    }

    /** The outcome of every rule for one password, in checklist order. */
    internal data class Evaluation(val results: Map<Rule, Boolean>) {
        val isSatisfied: Boolean get() = results.values.all { it }
    }

    fun evaluate(password: String): Evaluation =
        Evaluation(Rule.values().associateWith { it.test(password) })

    /** The error key of the first rule the password breaks, or null when it meets them all. */
    fun firstErrorKey(password: String): String? =
        Rule.values().firstOrNull { !it.test(password) }?.errorKey
}
