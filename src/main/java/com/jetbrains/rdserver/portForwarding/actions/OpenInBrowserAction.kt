/*
 * Opens a forwarded port in the controller client's browser. unavailabilityReason returns a reason
 * text when forwarding is off or no controller session exists, and null otherwise. openInBrowser
 * builds the URL and fires it through the controller session's port forwarding model.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

internal object OpenInBrowserAction {
    fun unavailabilityReason(): String? = when {
        !PortForwardingManager.getInstance().isPortForwardingEnabled() -> "port forwarding is disabled"
        application.getControllerSessionOrNull() == null -> "no controller client is connected"
        else -> null
    }

    fun openInBrowser(port: ForwardedPort) {
        val configuration = port.configuration
        val url = if (configuration is PortConfiguration.UrlExposure) configuration.exposedUrl else "http://localhost:${port.counterpartPortNumber}"
        // With no controller session, protocol or model, the chain stops at null and the URL is
        // not sent.
        application.getControllerSessionOrNull()?.protocol?.portForwardingModel?.openInBrowser?.fire(url)
    }
}
