/*
 * Keeps a page component's spotlight hits in step with the client's search text for as long as the
 * given lifetime lives.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope

// Marks on a page's component the labels that match the client's settings search, for its painter.
class BackendSpotlightsManager(
  private val project: Project?,
  private val groups: List<BackendConfigurableGroup>,
  private val session: RemoteSettingsSession,
  private val lifetime: Lifetime,
  private val scope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    // Each filter value recomputes the hits over the labels present at that moment, stores them on
    // the component, and repaints it.
    session.searchFilter.advise(lifetime) { filter ->
      val hits = if (filter.isEmpty()) emptyList() else labels(component).filter { it.text?.contains(filter, ignoreCase = true) == true }.toList()
      component.putClientProperty(SPOTLIGHT_HITS, hits)
      component.repaint()
    }
  }

  private fun labels(container: Container): Sequence<JLabel> =
    container.components.asSequence().flatMap { if (it is JLabel) sequenceOf(it) else if (it is Container) labels(it) else emptySequence() }

  companion object {
    val SPOTLIGHT_HITS: Key<List<JLabel>> = Key.create("BackendSpotlightsManager.hits")
  }
}
