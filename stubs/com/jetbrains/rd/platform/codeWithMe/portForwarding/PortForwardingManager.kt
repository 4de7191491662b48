// Stand-in for the split-mode platform's port-forwarding API (not the real library): the application service that forwards ports.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.components.service

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean

  fun tryCreatePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation, labels: Set<String> = emptySet()): PortForwardingResult

  suspend fun tryCreateReversePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation, labels: Set<String> = emptySet()): PortForwardingResult

  @Deprecated(message = "Please use tryCreatePort() method instead.")
  fun createPort(portNumber: Int, configuration: PortConfiguration, labels: Set<String> = emptySet()): ForwardedPort

  fun removePort(port: ForwardedPort): Boolean

  fun getPorts(label: String): List<ForwardedPort>

  fun getPorts(): List<ForwardedPort>

  fun getPorts(hostPortNumber: Int): List<ForwardedPort>

  companion object {
    @JvmStatic
    fun getInstance(): PortForwardingManager = service()
  }
}
