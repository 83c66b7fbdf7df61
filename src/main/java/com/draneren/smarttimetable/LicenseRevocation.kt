package com.draneren.smarttimetable

import androidx.compose.runtime.State
import com.draneren.smarttimetable.data.security.SecurityGateManager

/**
 * Once the license has been revoked, re-reads the locally stored gate state.
 */
internal fun refreshIfLicenseRevoked(
    gateManager: SecurityGateManager,
    licenseRevoked: State<Boolean>,
) {
    // The local re-read happens only while licenseRevoked is true; otherwise the call does
    // nothing.
    if (licenseRevoked.value) gateManager.refreshLocalState()
}
