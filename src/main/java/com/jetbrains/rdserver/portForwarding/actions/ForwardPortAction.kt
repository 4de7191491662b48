/*
 * Checks whether the backend already forwards a port, and forwards a suggested host port as direct
 * TCP, logging failures with the project name.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter

internal object ForwardPortAction {
    private val logger = logger<ForwardPortAction>()

    /**
     * True when the filter keeps at least one of the manager's ports for this port number.
     */
    fun isPortForwarded(port: Int): Boolean = ForwardedPortsFilter.filterBackendForwardedPorts(PortForwardingManager.getInstance().getPorts(), port).isNotEmpty()

    fun forwardPortForSuggestion(suggestion: Suggestion, project: Project): ForwardedPort? {
        // A null label gives an empty label set.
        val labels = setOfNotNull(suggestion.label)
        val result = PortForwardingManager.getInstance().tryCreatePort(suggestion.suggestedHostPort, PortConfiguration.TcpForwarding(PortDirectionType.DIRECT),
                                                                                                                                    PortPresentation(suggestion.label), labels)
        // Only an Error result is logged; any result other than Success still returns null.
        if (result is PortForwardingResult.Error) {
            logger.warn("Port ${suggestion.suggestedHostPort} of project ${project.name} is not forwarded: ${result.message}")
        }
        // Null unless the result is a Success.
        return (result as? PortForwardingResult.Success)?.port
    }
}
