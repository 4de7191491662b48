/*
 * Builds protocol models for highlighting: default highlighter properties, and a text attributes
 * key converted to its model by external name.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

class BackendHighlighterRegistrationsHost {
  companion object {
    private const val DEFAULT_LAYER = 0

    /**
     * Every key gets the same properties: layer 0, and not greedy to either side.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createDefaultProperties(key: TextAttributesKey): HighlighterPropertiesModel =
      HighlighterPropertiesModel(DEFAULT_LAYER, isGreedyToLeft = false, isGreedyToRight = false)
  }
}

fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)
