// Stand-in for the generated protocol model (not the real library): console filters a client asks the backend to run.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind {
  Console,
  StackTrace,
  All
}

data class ApplyFilterContext(val text: String, val filterKind: FilterKind)

data class FilterNavigationContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

data class TextAttributesKeyModel(val externalName: String)

data class HighlighterPropertiesModel(val layer: Int, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean)

abstract class FilterHighlighterModelBase {
  abstract val attributesKey: TextAttributesKeyModel
  abstract val id: Long
  abstract val properties: HighlighterPropertiesModel
  abstract val start: Int
  abstract val end: Int
}

data class FilterHighlighterModel(
  override val attributesKey: TextAttributesKeyModel,
  override val id: Long,
  override val properties: HighlighterPropertiesModel,
  override val start: Int,
  override val end: Int
) : FilterHighlighterModelBase()

data class FilterHyperlinkModel(
  val isNavigatable: Boolean,
  override val attributesKey: TextAttributesKeyModel,
  override val id: Long,
  override val properties: HighlighterPropertiesModel,
  override val start: Int,
  override val end: Int
) : FilterHighlighterModelBase()

class FilterProviderModel {
  val applyFilter: RdCall<ApplyFilterContext, List<FilterHighlighterModelBase>> = RdCall()
  val navigate: Signal<FilterNavigationContext> = Signal()
}

val IProtocol.filterProviderModel: FilterProviderModel
  get() = getOrCreateExtension(FilterProviderModel::class) { FilterProviderModel() }
