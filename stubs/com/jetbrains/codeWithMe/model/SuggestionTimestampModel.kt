// Stand-in for the generated protocol model (not the real library): the client's timestamp naming a port suggestion.
package com.jetbrains.codeWithMe.model

import java.util.UUID

data class SuggestionTimestampModel(val suggestionId: UUID)
