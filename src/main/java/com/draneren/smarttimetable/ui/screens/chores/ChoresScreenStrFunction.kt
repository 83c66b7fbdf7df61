package com.draneren.smarttimetable.ui.screens.chores
