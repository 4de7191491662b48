/*
 * Forwards one project session and its lifetime to the listener's before-initialization hook when
 * initialize is called; nothing happens until then.
 */
package com.jetbrains.rdserver.connection2

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

internal class ProjectSessionInitializer(private val listener: RemoteClientSessionListener, private val lifetime: LifetimeDefinition, private val session: RemoteProjectSessionImpl){
  fun initialize() {
    listener.beforeProjectSessionInitialized(lifetime, session)
  }
}
