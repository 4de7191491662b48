// Stand-in for the IDE platform (not the real library): the identity of a client of the IDE.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId: ClientId = ClientId("Host")
  }
}
