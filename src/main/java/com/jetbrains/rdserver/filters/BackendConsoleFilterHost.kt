/*
 * Serves console filter requests from a remote client by running the project's console and
 * stack-trace filters over text the client sends. An apply request builds a read-only document
 * from the text, runs the chosen filters line by line and then as a heavy pass, and answers with
 * one highlighter or hyperlink model per result. A navigate request reruns the same filters on the
 * same text and picks the result whose rebuilt model equals the hyperlink it received. It then
 * navigates that result on the UI thread. Both handlers run as non-blocking read actions that
 * expire with the service lifetime. Results are matched by the id each apply pass hands out from a
 * shared counter.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter.ResultItem
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

/**
 * This service calculates console filter results on the backend side.
 *
 * The client sends a text and a filter kind and receives back highlighter and hyperlink models
 * for the calculated [ResultItem]s. A navigation request finds the matching item and navigates its hyperlink.
 */
class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Next id for an apply result; it only grows, so ids from one service instance do not repeat
   * across requests.
   */
  private var idCounter: Long = 0

  init {
    // Both handlers are registered from the UI thread and are tied to the service lifetime.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {

    session.protocolModel.filterProviderModel.navigate.advise(serviceLifetime) { context: FilterNavigationContext ->
      ReadAction.nonBlocking<ResultItem?> {
        // Rebuilding each candidate with the client's hyperlink id makes equality depend only on
        // kind, colour key, properties and offsets. An unchanged text and filter kind therefore
        // reproduce the hyperlink the client clicked.
        calculateItems(context.text, context.filterKind)
          .find { createModel(it, context.hyperlink.id) == context.hyperlink }
      }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .finishOnUiThread(ModalityState.any()) { resultItem ->
          resultItem?.hyperlinkInfo?.navigate(session.project)
        }
        .submit(AppExecutorUtil.getAppExecutorService())
    }

    session.protocolModel.filterProviderModel.applyFilter.set { lifetime: Lifetime, context: ApplyFilterContext ->
      val result = RdTask<List<FilterHighlighterModelBase>>()

      ReadAction.nonBlocking {
        // A filter that throws is logged, and the client gets an empty list instead of a failed
        // task.
        val highlighters = runCatching {
          calculateItems(context.text, context.filterKind)
            .mapNotNull { resultItem ->
              val id = idCounter
              idCounter++
              createModel(resultItem, id)
            }
        }.getOrLogException(LOG) ?: emptyList()

        // The task is completed from inside the read action, and the handler returns it before any
        // filtering has run.
        result.set(highlighters)
      }
        .expireWhen { serviceLifetime.isNotAlive }
        .withDocumentsCommitted(session.project)
        .submit(AppExecutorUtil.getAppExecutorService())

      result
    }
  }

  /**
   * Runs the filters line by line over the given text, then the heavy filters if needed.
   */
  private fun calculateItems(text: String, filterKind: FilterKind): List<ResultItem> {
    // Result offsets are taken from this document, so they index straight into the text the client
    // sent.
    val document = DocumentImpl(text, true)
    document.setReadOnly(true)

    val filter = createFilter(filterKind)

    val items = mutableListOf<ResultItem>()
    for (i in 0 until document.lineCount) {
      val startOffset = document.getLineStartOffset(i)
      val lineText = EditorHyperlinkSupport.getLineText(document, i, true)
      // The second argument is the document offset where this line ends, which puts result offsets
      // in whole-document coordinates. For example, a line starting at offset 3 whose text has
      // length 3 is passed 6.
      filter.applyFilter(lineText, startOffset + lineText.length)?.let { items.addAll(it.resultItems) }
    }

    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) {
        items.addAll(it.resultItems)
      }
    }

    return items
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    // All turns on both groups, so its filter list is the stack-trace filters followed by the
    // console filters.
    val isStackTrace = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val isConsole = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackTraceFilters = if (isStackTrace) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
    val consoleFilters = if (isConsole) {
      ConsoleFilterProvider.FILTER_PROVIDERS.extensionList
        .flatMap { it.getDefaultFilters(project).toList() }
    }
    else emptyList()
    val filters = stackTraceFilters + consoleFilters;

    return CompositeFilter(project, filters)
  }

  private fun createModel(item: ResultItem, id: Long): FilterHighlighterModelBase? {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // A result with followed-hyperlink attributes always gets the followed-hyperlink key, whatever
    // its highlight attributes are.
    val colorKey: TextAttributesKey? = if (item.followedHyperlinkAttributes != null) {
      CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES
    } else {
      tryRecoverKey(scheme, item.highlightAttributes)
    }
    val hyperlinkInfo = item.hyperlinkInfo
    if (hyperlinkInfo == null) {
      // A plain highlight whose attributes map to no key is logged with a decoded message and
      // dropped, which is why the apply handler uses mapNotNull.
      if (colorKey == null) {
        LOG.warn(decryptString(1530004450, 1530034562, 46657759755182L.toInt()) + item.highlightAttributes)
        return null
      }

      return FilterHighlighterModel(
        colorKey.toModel(),
        id,
        BackendHighlighterRegistrationsHost.createDefaultProperties(colorKey),
        item.highlightStartOffset,
        item.highlightEndOffset
      )
    }

    val isNavigatable = hyperlinkInfo.includeInOccurenceNavigation()
    // Hyperlinks fall back to the standard hyperlink key when no colour key could be found.
    val textAttributesKey = colorKey ?: CodeInsightColors.HYPERLINK_ATTRIBUTES

    return FilterHyperlinkModel(
      isNavigatable,
      textAttributesKey.toModel(),
      id,
      BackendHighlighterRegistrationsHost.createDefaultProperties(textAttributesKey),
      item.highlightStartOffset,
      item.highlightEndOffset
    )
  }

  companion object {
    /**
     * XOR values used while reading the blobs, selected by character position modulo 7.
     */
    private val BLOB_XOR_KEYS = intArrayOf(82, 79, 74, 66, 5, 60, 48)

    /**
     * The low byte of a stored string's first character picks the value subtracted from both
     * starting keys in decryptString.
     */
    private val STRING_KEY_TABLE = intArrayOf(
      242, 179, 180, 98, 84, 196, 236, 52, 53, 205,
      83, 193, 211, 93, 101, 159, 117, 154, 21, 14,
      184, 82, 39, 55, 146, 131, 91, 227, 78, 123,
      250, 0, 191, 4, 169, 143, 45, 118, 30, 102,
      155, 173, 36, 130, 208, 224, 229, 106, 145, 12,
      26, 41, 238, 113, 248, 156, 5, 226, 96, 54,
      103, 245, 35, 202, 158, 222, 239, 87, 206, 6,
      246, 94, 38, 252, 187, 104, 13, 178, 141, 228,
      73, 62, 142, 3, 152, 124, 210, 105, 171, 235,
      254, 50, 111, 89, 220, 34, 119, 109, 11, 232,
      71, 153, 76, 49, 16, 166, 163, 23, 81, 129,
      225, 125, 237, 162, 8, 2, 75, 72, 46, 29,
      183, 122, 65, 67, 215, 204, 132, 127, 108, 59,
      135, 90, 251, 24, 58, 60, 219, 134, 189, 198,
      133, 69, 234, 188, 201, 19, 167, 255, 40, 147,
      216, 32, 100, 195, 85, 97, 151, 31, 150, 240,
      28, 200, 44, 17, 194, 7, 148, 164, 170, 116,
      165, 22, 79, 115, 70, 27, 149, 110, 207, 249,
      203, 137, 212, 168, 136, 86, 233, 25, 47, 247,
      114, 15, 99, 33, 218, 37, 61, 217, 9, 126,
      88, 51, 231, 241, 160, 197, 185, 43, 1, 253,
      214, 230, 128, 112, 95, 175, 209, 176, 56, 77,
      57, 192, 64, 243, 221, 190, 48, 20, 223, 63,
      182, 213, 244, 157, 74, 18, 121, 177, 140, 107,
      139, 10, 66, 174, 144, 68, 80, 138, 92, 172,
      181, 199, 42, 120, 186, 161
    )

    // Strings are kept encrypted in length-prefixed blobs and decoded on first use.
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(11).also { table ->
      var index = 0
      // In each blob, the first entry's length comes from the triple and each later entry's length
      // is the character code right after the previous entry.
      for ((blob, firstLength, key) in listOf(Triple("", 7, 15), Triple("", 19, 72))) {
        var position = -1
        var length = firstLength
        while (true) {
          if (blob.isEmpty()) break
          // Starting at -1 lets this increment land on 0 for the first entry. For later entries it
          // steps over the length character: after an entry of length 7 at 0..6, the length is
          // read at 7 and the next entry starts at 8.
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with the blob key combined with a position-cycled value from
            // BLOB_XOR_KEYS.
            chars[j] = (chars[j].code xor (key xor BLOB_XOR_KEYS[j % 7])).toChar()
          }
          table[index++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          length = blob[position].code
        }
      }
    }

    /**
     * Cache of decoded results, filled at the index computed in decryptString.
     */
    private val decryptedStrings = arrayOfNulls<String>(11)

    private val LOG = logger<BackendConsoleFilterHost>()

    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      // The slot index is selector xor seed xor 0x3849, kept to its low 16 bits.
      val index = (selector xor seed xor 0x3849) and 0xffff
      decryptedStrings[index]?.let { return it }
      // A slot with no stored entry yields an empty string, and nothing is cached for it.
      val chars = encryptedStrings[index]?.toCharArray() ?: return ""
      val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // Even and odd positions use separate keys, taken from the low and second bytes of key xor
      // seed, less the shift and wrapped into 0..255.
      var evenKey = ((mixed and 0xff) - shift).let { if (it < 0) it + 256 else it }
      var oddKey = (((mixed and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character its key is rotated right by 3 within 8 bits and mixed with the
          // decoded character, so every output depends on the earlier characters at the same
          // parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      return String(chars).intern().also { decryptedStrings[index] = it }
    }
  }
}
