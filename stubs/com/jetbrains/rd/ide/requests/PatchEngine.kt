// Stand-in for the split-mode platform helpers (not the real library): a client's patch engine with its nested accumulating sessions.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatch
import kotlinx.coroutines.CompletableDeferred
import java.io.Closeable

interface PatchEngine {
  val hasActivePatch: Boolean
  val currentChangeScope: ChangeScope

  fun softAssertThereIsNoActivePatch(reason: String)

  fun openAccumulatingSession(sendOnClose: Boolean, name: String, owner: Any? = null): PatchSessionToken

  fun closeCurrentSession(reason: String)
}

class PatchSession(val name: String, val sendOnClose: Boolean) {
  val changeScope: ChangeScope = ChangeScope()
  private val completion = CompletableDeferred<Unit>()

  fun buildPatchAndClear(): RdPatch = synchronized(changeScope.items) {
    RdPatch(changeScope.items.toList()).also { changeScope.items.clear() }
  }

  suspend fun awaitCompleted() {
    completion.await()
  }

  internal fun complete() {
    completion.complete(Unit)
  }
}

class PatchSessionToken(val session: PatchSession, private val onClose: (PatchSession) -> Unit) : Closeable {
  override fun close() {
    onClose(session)
  }
}
