// Stand-in for the IDE platform (not the real library): how a tool window reaches a client, per id from extractors, the extension or the factory.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode {
  DISABLE,
  MIRROR,
  FALLBACK,
  PER_CLIENT,
  PROJECTOR_STEALING,
  PROJECTOR_INSTANCING,
  UNSUPPORTED;

  val isUnsupported: Boolean
    get() = this == UNSUPPORTED
}

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractorMode")
  }
}

interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode

  fun isApplicable(toolWindowId: String): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

interface ViewModelToolWindowFactory : ToolWindowFactory
