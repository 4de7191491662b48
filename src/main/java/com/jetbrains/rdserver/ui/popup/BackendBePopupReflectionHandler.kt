package com.jetbrains.rdserver.ui.popup

import com.jetbrains.rd.ide.model.BeAbstractPopup

// Told when a popup shown by the platform's own implementation has been sent to the client.
internal fun interface BackendBePopupReflectionHandler {
  /**
   * Gets both the host popup and the model that was sent for it.
   */
  fun reflectedPopupWasShown(popup: BackendBeAbstractPopup, model: BeAbstractPopup)
}
