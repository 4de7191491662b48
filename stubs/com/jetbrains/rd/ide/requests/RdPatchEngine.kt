// Stand-in for the split-mode platform helpers (not the real library): the patch engine that sends each closed session's patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdPatch

class RdPatchEngine(private val send: (RdPatch) -> Unit) : PatchEngine {
  private val sessions = ArrayList<PatchSession>()

  val currentSession: PatchSession?
    get() = synchronized(sessions) { sessions.lastOrNull() }

  override val hasActivePatch: Boolean
    get() = currentSession != null

  override val currentChangeScope: ChangeScope
    get() = currentSession?.changeScope ?: throw IllegalStateException("No accumulating session is open")

  override fun softAssertThereIsNoActivePatch(reason: String) {
    if (hasActivePatch) logger<RdPatchEngine>().error("$reason: ${currentSession?.name} is open")
  }

  override fun openAccumulatingSession(sendOnClose: Boolean, name: String, owner: Any?): PatchSessionToken {
    val session = PatchSession(name, sendOnClose)
    synchronized(sessions) { sessions.add(session) }
    return PatchSessionToken(session, ::close)
  }

  override fun closeCurrentSession(reason: String) {
    close(currentSession ?: throw IllegalStateException("No accumulating session to close: $reason"))
  }

  private fun close(session: PatchSession) {
    if (!synchronized(sessions) { sessions.remove(session) }) return
    if (session.sendOnClose) {
      val patch = session.buildPatchAndClear()
      if (patch.items.isNotEmpty()) send(patch)
    }
    session.complete()
  }
}
