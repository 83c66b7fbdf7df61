package com.draneren.smarttimetable.data.model

/** Chore difficulty with its display name and suggested star reward. */
enum class ChoreDifficulty(val displayName: String, val suggestedStars: Int) {
    /**
     * Stars double from medium to hard: 5, 10, 20.
     */
    EASY("Easy", 5),
    MEDIUM("Medium", 10),
    HARD("Hard", 20)
}
