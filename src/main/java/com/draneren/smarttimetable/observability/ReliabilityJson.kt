/*
 * Holds the single shared Gson instance used to serialise reliability events.
 */
package com.draneren.smarttimetable.observability

import com.google.gson.Gson

internal object ReliabilityJson {
    val gson = Gson()
}
