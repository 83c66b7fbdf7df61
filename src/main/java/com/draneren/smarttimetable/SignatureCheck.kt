package com.draneren.smarttimetable

import com.draneren.smarttimetable.security.AppSignatureCheck

/**
 * Checks the app's signing certificate against the expected one.
 */
internal fun MainActivity.checkSignature(): AppSignatureCheck.Result =
    AppSignatureCheck.check(applicationContext)
