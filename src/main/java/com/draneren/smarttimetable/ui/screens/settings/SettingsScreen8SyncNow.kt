/*
 * Exposes the view model's syncNow as a bound no-argument callback.
 */
package com.draneren.smarttimetable.ui.screens.settings

import com.draneren.smarttimetable.ui.viewmodel.SyncViewModel

internal fun settingsScreen8SyncNow(viewModel: SyncViewModel): () -> Unit = viewModel::syncNow
