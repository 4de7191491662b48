// Stand-in for the IDE platform (not the real library): told when a client's session starts; plug-ins register it in plugin.xml.
package com.intellij.openapi.client

import com.intellij.openapi.extensions.ExtensionPointName

interface ClientSessionListener {
  fun sessionStarted(session: ClientAppSession)

  companion object {
    val EP: ExtensionPointName<ClientSessionListener> = ExtensionPointName("com.intellij.clientSessionListener")
  }
}
