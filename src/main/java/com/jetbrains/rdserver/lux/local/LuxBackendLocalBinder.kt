package com.jetbrains.rdserver.lux.local

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

// Shows some components of a Lux window to the client as its own controls instead of as drawn pixels.
interface LuxBackendLocalBinder {
  /**
   * Only ACCEPT_SKIP_SUBTREE makes the adapter bind the component; DO_NOT_ACCEPT sends it on into
   * the children.
   */
  enum class AcceptBehavior {
    ACCEPT_SKIP_SUBTREE,
    DO_NOT_ACCEPT,
  }

  class BindingInfo(val model: LxLocalBeControl, val hostComponent: JComponent)

  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  /**
   * Called only after accept returned ACCEPT_SKIP_SUBTREE; returning null binds nothing.
   */
  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?

  companion object {
    val EP: ExtensionPointName<LuxBackendLocalBinder> = ExtensionPointName("com.jetbrains.rdserver.luxLocalBinder")
  }
}
