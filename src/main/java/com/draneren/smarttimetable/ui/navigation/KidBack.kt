package com.draneren.smarttimetable.ui.navigation

/**
 * What the kid-Home back route does.
 */
enum class KidBack {
    /**
     * This is the fallback back behavior when neither leaving nor going home applies.
     */
    DEFAULT,

    LEAVE_APP,

    GO_HOME,
}
