/*
 * Per-session service holding a patch engine and a coroutine scope. The engine fires each patch
 * through the session's patch engine model. The scope is cancelled when the service lifetime ends.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.patchEngineModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class BackendPatchEngineHost(session: ClientAppSession) : LifetimedService() {
  /**
   * SupervisorJob: one failing child does not cancel the others.
   */
  val scope: CoroutineScope = CoroutineScope(SupervisorJob())
  val engine: PatchEngine = RdPatchEngine { patch -> session.protocol.patchEngineModel.patches.fire(patch) }

  init {
    serviceLifetime.onTermination { scope.cancel() }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.getService(BackendPatchEngineHost::class.java)
  }
}

val ClientAppSession.engine: PatchEngine
  get() = BackendPatchEngineHost.getInstance(this).engine

/**
 * JvmName gives Java callers a name that does not clash with the property getter getEngine.
 */
@JvmName("engineOf")
fun ClientAppSession.getEngine(): PatchEngine = engine
