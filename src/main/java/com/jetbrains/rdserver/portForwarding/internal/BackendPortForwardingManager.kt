/*
 * Backend port forwarding manager. Forwarding is switched on as soon as the manager is built. Each
 * create request goes straight to the base manager's direct or reverse creation, with no further
 * check.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult

internal class BackendPortForwardingManager : PortForwardingManagerImpl() {
  init {
    portForwardingEnabled.value = true
  }

  override fun tryCreatePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation, labels: Set<String>): PortForwardingResult =
    createDirectPort(portNumber, configuration, presentation, labels)

  override suspend fun tryCreateReversePort(portNumber: Int, configuration: PortConfiguration, presentation: PortPresentation, labels: Set<String>): PortForwardingResult =
    createReversePort(portNumber, configuration, presentation, labels)

  /**
   * The deprecated form reorders its arguments for the base createPort and adds a default
   * PortPresentation, because it takes none.
   */
  @Deprecated(message = "Please use tryCreatePort() method instead.")
  override fun createPort(portNumber: Int, configuration: PortConfiguration, labels: Set<String>): ForwardedPort =
    @Suppress("DEPRECATION") createPort(portNumber, labels, configuration, PortPresentation())
}
