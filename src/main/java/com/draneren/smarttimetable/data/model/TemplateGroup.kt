/*
 * Fixed set of template groups, each pairing a display label with an emoji icon.
 */
package com.draneren.smarttimetable.data.model

enum class TemplateGroup(val displayName: String, val icon: String) {
    MORNING("Morning", "🌅"),
    STUDY("Study", "📚"),
    EVENING("Evening", "🌙"),
    WEEKEND("Weekend", "🎉"),
    SPECIAL("Special", "⭐")
}
