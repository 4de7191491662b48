package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.popup.PopupAnchor
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableMap

// Runs the handler once when the key leaves the map while the lifetime lasts (not when the value is replaced or the lifetime ends).
internal fun <K : Any, V : Any> ViewableMap<K, V>.adviseRemoveItem(lifetime: Lifetime, key: K, @Suppress("UNUSED_PARAMETER") modalityState: ModalityState, handler: () -> Unit) {
  // Each entry's lifetime ends on removal or replacement; the this[key] check skips a replacement
  // and isAlive skips the end of the outer lifetime.
  view(lifetime) { entryLifetime, k, _ ->
    if (k == key) entryLifetime.onTermination { if (lifetime.isAlive && this[key] == null) handler() }
  }
}

/**
 * Matched by constant name; a PopupAnchor with no BeComponentAnchor of that name throws
 * IllegalArgumentException.
 */
internal fun PopupAnchor.toBeComponentAnchor(): BeComponentAnchor = BeComponentAnchor.valueOf(name)
