// Stand-in for the split-mode platform's port-forwarding API (not the real library): a port the client suggests forwarding.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.actionSystem.DataKey

class Suggestion(val suggestedHostPort: Int, val label: String? = null)

object PortForwardingDataKeys {
  @JvmField
  val SUGGESTION: DataKey<Suggestion> = DataKey.create("portForwarding.suggestion")
}
