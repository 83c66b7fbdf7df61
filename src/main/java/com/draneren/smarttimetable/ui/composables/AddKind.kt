package com.draneren.smarttimetable.ui.composables

// What the add form is creating.
enum class AddKind { TASK, CHORE, APPOINTMENT }
