/*
 * Tests the filter provider model. A client sends console text with a FilterKind and gets back
 * highlighter and hyperlink models built by the registered filters. It can then fire navigate for
 * a returned hyperlink. The client joins over ConnectionService. Two extensions are registered for
 * the test's lifetime and disposed in tearDown. navigated records the offset of each hyperlink
 * that navigates.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.connection2.ConnectionService
import com.jetbrains.rdserver.connection2.SessionManager
import com.jetbrains.thinclient.ThinClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

class BackendConsoleFilterHostTest {
  private val navigated = CopyOnWriteArrayList<Int>()
  private val client = ThinClient("controller", ClientKind.CONTROLLER).also { client ->
    TestHost.project
    client.join { service<ConnectionService>().addWire(SessionManager("filters", client.name), it) }
  }
  /**
   * Used only for H. The results show it mapped to HYPERLINK_ATTRIBUTES.
   */
  private val known = TextAttributes(Color.BLUE, null, 0)
  /**
   * No scheme key holds these attributes, so a plain highlighter using them is dropped. Hyperlinks
   * that use them are still returned, with a hyperlink key.
   */
  private val unknown = TextAttributes(Color.ORANGE, null, 0)

  private fun link(start: Int) = object : HyperlinkInfo {
    override fun navigate(project: Project) {
      navigated.add(start)
    }
  }

  // "L" is a hyperlink, "H" a known highlight, "U" a highlight whose attributes no key of the scheme holds, "F" a followed hyperlink
  private val filter = object : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result = Filter.Result(line.indices.mapNotNull { i ->
      val at = entireLength - line.length + i
      when (line[i]) {
        'L' -> Filter.ResultItem(at, at + 1, link(at), unknown)
        'F' -> Filter.ResultItem(at, at + 1, link(at), followedHyperlinkAttributes = unknown)
        'H' -> Filter.ResultItem(at, at + 1, null, known)
        'U' -> Filter.ResultItem(at, at + 1, null, unknown)
        else -> null
      }
    })
  }
  private val registrations = listOf(
    ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(object : ConsoleFilterProvider {
      override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(filter)
    }),
    AnalyzeStacktraceUtil.EP_NAME.registerExtension(object : Filter {
      // Puts a link on the last character of every line it is applied to. Navigating that link
      // would record -1.
      override fun applyFilter(line: String, entireLength: Int) = Filter.Result(listOf(Filter.ResultItem(entireLength - 1, entireLength, link(-1))))
    }))

  @AfterEach
  fun tearDown() {
    registrations.forEach { it.dispose() }
    client.disconnect()
  }

  private fun apply(text: String, kind: FilterKind): List<FilterHighlighterModelBase> {
    return TestHost.onEdt { client.protocol.filterProviderModel.applyFilter.startSuspending(ApplyFilterContext(text, kind)) }
  }

  /**
   * Renders a model as its class name, key name and start offset, for example FilterHyperlinkModel
   * HYPERLINK_ATTRIBUTES 5.
   */
  private fun FilterHighlighterModelBase.describe() = "${this::class.simpleName} ${attributesKey.externalName} $start"

  @Test
  fun `filters give highlighters and hyperlinks at their offsets, and a returned hyperlink navigates once`() {
    val text = "xH\nxxL\n"
    val models = apply(text, FilterKind.Console)
    // Only the console filter's items come back. No link appears at a line end, so the stack-trace
    // filter is not applied for Console.
    assertEquals(listOf("FilterHighlighterModel HYPERLINK_ATTRIBUTES 1", "FilterHyperlinkModel HYPERLINK_ATTRIBUTES 5"), models.map { it.describe() })
    client.protocol.filterProviderModel.navigate.fire(FilterNavigationContext(text, FilterKind.Console, models[1] as FilterHyperlinkModel))
    // navigate is fired without an answer, so the test polls for up to about two seconds and then
    // drains the EDT once.
    repeat(200) { if (navigated.isEmpty()) Thread.sleep(10) }
    TestHost.onEdt { }
    // There is exactly one navigation, at offset 5, which is the returned hyperlink's own offset.
    assertEquals(listOf(5), navigated)
  }

  @Test
  fun `attributes without a key drop a highlighter but keep a hyperlink, and the kind picks the filters`(): Unit {
    val text = "UFL"
    // U is dropped, F keeps its link with the followed key, and L keeps its link.
    assertEquals(listOf("FilterHyperlinkModel FOLLOWED_HYPERLINK_ATTRIBUTES 1", "FilterHyperlinkModel HYPERLINK_ATTRIBUTES 2"), apply(text, FilterKind.Console).map { it.describe() })
    // StackTrace applies only the stack-trace filter, whose link sits on the last character at
    // offset 2.
    assertEquals(listOf("FilterHyperlinkModel HYPERLINK_ATTRIBUTES 2"), apply(text, FilterKind.StackTrace).map { it.describe() })
    // All runs both filters: F and L from the console filter plus the stack-trace link. The U
    // highlighter is still dropped.
    assertEquals(3, apply(text, FilterKind.All).size)
  }
}
