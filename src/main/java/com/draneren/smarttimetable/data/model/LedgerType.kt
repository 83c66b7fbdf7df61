package com.draneren.smarttimetable.data.model

/** The kind of movement a ledger entry records: EARNED or REDEEMED. */
enum class LedgerType { EARNED, REDEEMED }
