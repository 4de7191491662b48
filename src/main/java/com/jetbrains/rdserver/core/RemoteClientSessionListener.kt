/*
 * A callback, usable as a lambda, that receives a project session and a lifetime definition.
 */
package com.jetbrains.rdserver.core

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun interface RemoteClientSessionListener {
  fun beforeProjectSessionInitialized(lifetime: LifetimeDefinition, session: RemoteProjectSessionImpl)
}
