package com.draneren.smarttimetable.data.sync

/**
 * The revision counter can no longer advance.
 */
class RevisionOverflowException(message: String) : IllegalStateException(message)
