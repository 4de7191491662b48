/*
 * Handles a refresh request by scheduling a save-and-sync refresh on the backend. Whether it
 * refreshes depends on whether BackendDocumentHost returns action timestamps and on whether the
 * application is disposed.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.GeneralSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.RdRefreshRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

class BackendRefreshRequestProcessor: BackendRdRequestProcessor<RdRefreshRequest> {
  override val description: String = ""
  override suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: RdRefreshRequest) {
    val timestamps: Array<ActionTimestamp<*>>? = BackendDocumentHost.getActionTimestamps()
    val settings = GeneralSettings.getInstance()

    val disposed = ApplicationManager.getApplication().isDisposed
    // With timestamps, the refresh runs whenever the application is alive and ignores the
    // sync-on-frame-activation setting; without them, it follows that setting.
    val refresh = if (timestamps != null) {
      !disposed
    }
    else {
      if (disposed) {
        return
      }
      settings.isSyncOnFrameActivation
    }

    // Both branches yield false or return early once the application is disposed, so this call
    // only runs on a live application.
    if (refresh) {
      SaveAndSyncHandler.getInstance().scheduleRefresh()
    }
  }
}
