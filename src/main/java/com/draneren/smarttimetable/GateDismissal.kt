package com.draneren.smarttimetable

import com.draneren.smarttimetable.data.security.SecurityGateManager

/** Acknowledges the refusal and then re-reads the local gate state. */
internal fun dismissRefusal(gateManager: SecurityGateManager) {
    // The refusal is acknowledged before the re-read, so the reloaded local state already reflects
    // the acknowledgement.
    gateManager.acknowledgeRefusal()
    gateManager.refreshLocalState()
}
