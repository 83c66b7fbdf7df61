package com.draneren.smarttimetable.ui.screens.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Live checklist of [PasswordPolicy] under a password field: a met rule is ticked in green, an
 * unmet one is plain, or in the error colour once [showError] is raised by a refused submit.
 */
@Composable
internal fun PasswordRequirementChecklist(
    password: String,
    showError: Boolean,
    modifier: Modifier = Modifier,
    strings: (String) -> String
) {
    val evaluation = PasswordPolicy.evaluate(password)
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = strings("auth_password_requirements"),
            style = MaterialTheme.typography.bodySmall,
            color = if (showError && !evaluation.isSatisfied) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        evaluation.results.forEach { (rule, met) ->
            Text(
                text = (if (met) "✓ " else "• ") + strings(rule.labelKey),
                color = when {
                    met -> Color(0xFF43A047)
                    showError -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 12.sp
            )
        }
    }
}
