/*
 * Exception type that carries only a message, with no cause attached.
 */
package com.draneren.smarttimetable.network

class SecurityException(message: String) : Exception(message)
