package com.draneren.smarttimetable.data.security

/**
 * High-level containment contract for navigation.
 */
enum class SecurityGateDestination {
    /**
     * Order of constants matters to any ordinal-based use.
     */
    ProtectedShell,
    Login,
    Restricted,
}
