package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

// A client-session service: what the client may do on the backend. The owner and the controller may write files;
// a guest only once it is granted.
class ClientPermissionManager(private val session: ClientAppSession) {
  /**
   * Volatile so a grant made on one thread is seen by checks on others.
   */
  @Volatile
  var fileWriteGranted: Boolean = false

  fun hasFileWriteAccess(): Boolean = session.isOwner || session.isController || fileWriteGranted

  companion object {
    /**
     * Kept on the app session, so all project sessions of one client share it.
     */
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.appSession.service()
  }
}
