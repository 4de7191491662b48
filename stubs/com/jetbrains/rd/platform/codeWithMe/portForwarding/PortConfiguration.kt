// Stand-in for the split-mode platform's port-forwarding API (not the real library): what a forwarded port does.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortDirectionType {
  DIRECT,
  REVERSED
}

interface PortConfiguration {
  open class TcpForwarding(val type: PortDirectionType) : PortConfiguration
  class UrlExposure(val exposedUrl: String) : PortConfiguration
}

class ClientPortAttributes(val preferredPortNumber: Int)

interface PerClientPortConfiguration {
  val attributes: ClientPortAttributes
}

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.TcpForwarding && configuration !is PerClientPortConfiguration && configuration.type == PortDirectionType.DIRECT

fun isPerClientDirectForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.TcpForwarding && configuration is PerClientPortConfiguration && configuration.type == PortDirectionType.DIRECT

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.TcpForwarding && configuration is PerClientPortConfiguration && configuration.type == PortDirectionType.REVERSED

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

@JvmName("isGlobalForwardedPortExt")
fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort(this)

@JvmName("isPerClientDirectForwardedPortExt")
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = isPerClientDirectForwardedPort(this)

@JvmName("isPerClientReversedForwardedPortExt")
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)

@JvmName("isExposedPortExt")
fun PortConfiguration.isExposedPort(): Boolean = isExposedPort(this)
