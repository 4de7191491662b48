/*
 * Holds what the intention popups share: a marker that carries the intention action behind the UI
 * it opens, and the conversion of a preview into the form sent to the client.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = Logger.getInstance("#com.jetbrains.rdserver.ui.intentions")

internal val idCounter = AtomicInteger()

class IntentionActionFeelLuckyUiMarker private constructor(val action: IntentionAction) : FeelLuckyUiMarker {
  companion object {
    fun createToken(action: IntentionAction): IntentionActionFeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(action)
  }
}

/**
 * Only HTML and custom-diff previews have a protocol form; every other kind maps to null, which
 * callers must handle.
 */
fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewDiff(fileName, originalText, modifiedText)
  else -> null
}

/**
 * The distinct JVM name keeps this from clashing with the extension's identical JVM signature.
 */
@JvmName("toRdOf")
fun toRd(info: IntentionPreviewInfo): RdIntentionPreviewInfo? = info.toRd()
