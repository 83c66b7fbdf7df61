package com.draneren.smarttimetable.data.network.models

/**
 * 기기 제한 도달 시 발생하는 Exception
 */
class DeviceLimitReachedException(
    val title: String,
    override val message: String,
    val deviceLimit: Int? = null
) : Exception(message)
