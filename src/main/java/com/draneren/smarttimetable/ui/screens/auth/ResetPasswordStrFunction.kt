package com.draneren.smarttimetable.ui.screens.auth
