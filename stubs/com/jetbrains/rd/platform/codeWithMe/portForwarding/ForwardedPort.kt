// Stand-in for the split-mode platform's port-forwarding API (not the real library): a forwarded port and how it is shown.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

class PortPresentation(val name: String? = null)

interface ForwardedPort {
  val targetPortNumber: Int
  val counterpartPortNumber: Int
  val labels: Set<String>
  val configuration: PortConfiguration
  val presentation: PortPresentation
  val isValid: Boolean
}

class PortAlreadyForwardedException(message: String, val existingPort: ForwardedPort) : Exception(message)
