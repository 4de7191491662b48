package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BePopupUiModel
import com.jetbrains.rdserver.core.protocol

// Per client: the popups and balloons the client shows, on the client's protocol; balloons live until the host is disposed.
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  /**
   * Every host on the same protocol shares one model; the first call creates it.
   */
  val uiModel: BePopupUiModel = session.protocol.getOrCreateExtension(BePopupUiModel::class) { BePopupUiModel() }

  override fun dispose() {}

  companion object {
    /**
     * One instance per client session, as a session service.
     */
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}
