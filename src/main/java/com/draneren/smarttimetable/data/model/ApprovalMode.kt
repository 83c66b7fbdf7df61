/*
 * Declares two approval modes, AUTO and PARENT, and nothing else.
 */
package com.draneren.smarttimetable.data.model

enum class ApprovalMode { AUTO, PARENT }
