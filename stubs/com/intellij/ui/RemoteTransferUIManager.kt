// Stand-in for the IDE platform (not the real library): marks the host sets on components about how a client is shown them.
package com.intellij.ui

import java.util.Collections
import java.util.WeakHashMap

object RemoteTransferUIManager {
  private val forbiddenInLux = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))
  private val wellBeControlizable = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))
  private val paintedQuickly = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

  @JvmStatic
  fun forbidBeControlizationInLux(component: Any) = forbiddenInLux.add(component)

  @JvmStatic
  fun isBeControlizationForbiddenInLux(component: Any): Boolean = component in forbiddenInLux

  @JvmStatic
  fun setWellBeControlizable(component: Any) = wellBeControlizable.add(component)

  @JvmStatic
  fun isWellBeControlizable(component: Any): Boolean = component in wellBeControlizable

  @JvmStatic
  fun setPaintedQuickly(component: Any) = paintedQuickly.add(component)

  @JvmStatic
  fun isPaintedQuickly(component: Any): Boolean = component in paintedQuickly
}
