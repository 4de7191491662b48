/*
 * Holds one forwarded port on the backend: fixed port numbers, labels, configuration and
 * presentation, plus a validity flag that its owner can switch off. Instances come only from
 * create, which picks the counterpart port.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation

internal class ForwardedPortImpl private constructor(
  override val targetPortNumber: Int,
  override val counterpartPortNumber: Int,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  override val presentation: PortPresentation
) : ForwardedPort {
  /**
   * Volatile, so a change made on one thread is seen on others; inside the class only setValid
   * writes it.
   */
  @Volatile
  override var isValid: Boolean = true
    private set

  fun setValid(valid: Boolean) {
    isValid = valid
  }

  override fun toString(): String = "ForwardedPort($targetPortNumber -> $counterpartPortNumber, ${configuration::class.java.simpleName}, $labels)"

  companion object {
    fun create(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPortImpl {
      // A per-client configuration with a preferred port number uses that number as the
      // counterpart. Otherwise both ends share the number, e.g. 8080 with no preference gives 8080
      // -> 8080.
      val counterpart = (configuration as? PerClientPortConfiguration)?.attributes?.preferredPortNumber ?: portNumber
      return ForwardedPortImpl(portNumber, counterpart, labels, configuration, presentation)
    }
  }
}
