/*
 * The reversed twin of the per-client TCP configuration: it carries the same client port
 * attributes, with the direction set to REVERSED.
 */
package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

class PerClientTcpReversedForwardingConfigurationImpl(override val attributes: ClientPortAttributes)
  : PortConfiguration.TcpForwarding(PortDirectionType.REVERSED), PerClientPortConfiguration
