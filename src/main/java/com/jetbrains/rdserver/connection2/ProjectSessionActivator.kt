/*
 * Adds a project session to its app session's list of project sessions, then removes and disposes
 * it when the given lifetime terminates.
 */
package com.jetbrains.rdserver.connection2

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

@Suppress("unused")
internal class ProjectSessionActivator(private val listener: RemoteClientSessionListener, private val lifetime: LifetimeDefinition, private val session: RemoteProjectSessionImpl, private val solution: Solution) {
  fun activate() {
    val sessions = session.appSession.projectSessions
    sessions.add(session)
    // The callback removes the session before disposing it, so the list never holds a session that
    // has already been disposed.
    lifetime.onTermination {
      sessions.remove(session)
      session.dispose()
    }
  }
}
