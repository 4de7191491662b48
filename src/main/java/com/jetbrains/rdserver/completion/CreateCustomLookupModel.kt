package com.jetbrains.rdserver.completion

import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CreateCustomLookupModel {
  // This model never supplies a custom preview.
  suspend operator fun invoke(lifetime: Lifetime, index: Int): RdIntentionPreviewInfo? {
    return null
  }
}
