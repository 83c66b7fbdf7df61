package com.draneren.smarttimetable.data.network.models

// === FILE: CurrentUserResponse.kt ===
// 현재 사용자 정보 조회 응답
data class CurrentUserResponse(
    val success: Boolean,
    val user: UserResponse? = null,
    val error: String? = null
)
