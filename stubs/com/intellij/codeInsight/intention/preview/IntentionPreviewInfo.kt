// Stand-in for the IDE platform (not the real library): what an intention shows as its preview.
package com.intellij.codeInsight.intention.preview

sealed class IntentionPreviewInfo {
  object Empty : IntentionPreviewInfo()

  class Html(val content: String) : IntentionPreviewInfo()

  class CustomDiff(val fileName: String, val originalText: String, val modifiedText: String) : IntentionPreviewInfo()

  companion object {
    @JvmField
    val EMPTY: IntentionPreviewInfo = Empty
  }
}
