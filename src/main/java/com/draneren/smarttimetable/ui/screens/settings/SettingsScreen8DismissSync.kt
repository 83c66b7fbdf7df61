/*
 * Exposes the view model's dismissSyncStatus as a bound no-argument callback.
 */
package com.draneren.smarttimetable.ui.screens.settings

import com.draneren.smarttimetable.ui.viewmodel.SyncViewModel

internal fun settingsScreen8DismissSync(viewModel: SyncViewModel): () -> Unit = viewModel::dismissSyncStatus
