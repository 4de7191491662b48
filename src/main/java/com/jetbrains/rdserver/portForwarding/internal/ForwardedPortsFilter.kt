/*
 * Narrows lists of forwarded ports by direction, port kind and port number, with each filter's
 * behaviour switched by the lenient and strict flags read from PortForwardingManagerImpl on every
 * call. The public direction-dispatching functions choose a direct or reversed private filter. The
 * backend and frontend functions join a direct and a reversed result, and the plain-parameter
 * wrappers forward to the extension forms. Several filters keep only the first matching port in
 * one mode, so their results depend on list order.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

internal object ForwardedPortsFilter {

  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * When lenient mode is off, the list comes back untouched. Otherwise the exhaustive when
   * dispatches to the direct or reversed filter.
   */
  fun List<ForwardedPort>.filterPortsByDirection(direction: PortDirectionType): List<ForwardedPort> {
    if (!PortForwardingManagerImpl.isLenient()) return this

    return when (direction) {
      PortDirectionType.DIRECT -> this.filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> this.filterReverseForwardedPorts()
    }
  }

  /**
   * Keeps global and per-client direct ports when lenient, and only global ones otherwise. For
   * example, with lenient off and ports [global A, global B], only A survives, because isTypeFound
   * turns true after the first kept element.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> {
    val lenient = PortForwardingManagerImpl.isLenient()
    // Captured and mutated by the filter lambda. Because filter visits elements in list order, the
    // flag records whether an earlier element was already kept.
    var isTypeFound = false
    return this.filter {
      val isFiltered = if (lenient) {
        it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()
      }
      else {
        it.configuration.isGlobalForwardedPort()
      }

      if (isFiltered) {
        // outside lenient mode only the first match is kept
        if (lenient.not()) {
          if (isTypeFound.not()) {
            isTypeFound = isFiltered
            isFiltered
          }
          else {
            false
          }
        }
        else {
          isFiltered
        }
      }
      else {
        false
      }
    }
  }

  /**
   * Keeps only per-client reversed ports; port numbers are not compared here.
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> {
    val strict = PortForwardingManagerImpl.isStrictMode()
    return this.filter {
      // in strict mode no port is kept
      it.configuration.isPerClientReversedForwardedPort() && strict.not()
    }
  }

  /**
   * These non-extension wrappers pass their list as the receiver of the extension overloads below.
   * Those overloads carry JvmName because both forms would otherwise compile to the same JVM
   * signature inside this object.
   */
  fun filterForwardedPortsByTargetPortNumber(ports: List<ForwardedPort>, direction: PortDirectionType, portNumber: Int) = ports.filterForwardedPortsByTargetPortNumber(direction, portNumber)
  fun filterForwardedPortsByCounterpartPortNumber(ports: List<ForwardedPort>, direction: PortDirectionType, portNumber: Int) = ports.filterForwardedPortsByCounterpartPortNumber(direction, portNumber)
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int) = ports.filterBackendForwardedPorts(portNumber)
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, portNumber: Int) = ports.filterFrontendForwardedPorts(portNumber)

  @JvmName("filterForwardedPortsByTargetPortNumberOf")
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(portDirectionType: PortDirectionType,
                                                                 targetPortNumber: Int): List<ForwardedPort> {
    // This gate checks lenient mode. With lenient off, the whole list is returned without any
    // target-number matching.
    if (PortForwardingManagerImpl.isLenient().not()) return this

    return when (portDirectionType) {
      PortDirectionType.DIRECT -> this.filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> this.filterReversePortsByTargetPortNumber(targetPortNumber)
    }
  }

  @JvmName("filterForwardedPortsByCounterpartPortNumberOf")
  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(portDirectionType: PortDirectionType,
                                                                      counterpartPortNumber: Int): List<ForwardedPort> {
    // This gate checks strict mode instead: in strict mode, the input is returned without any
    // counterpart-number matching.
    if (PortForwardingManagerImpl.isStrictMode()) return this

    return when (portDirectionType) {
      PortDirectionType.DIRECT -> this.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> this.filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }
  }

  /**
   * Combines direct ports matched on target number with reversed ports matched on counterpart
   * number, direct results first. The + operator concatenates both lists in full without removing
   * duplicates.
   */
  @JvmName("filterBackendForwardedPortsOf")
  fun List<ForwardedPort>.filterBackendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    val directPorts = this.filterDirectPortsByTargetPortNumber(portNumber)
    val reversedPorts = this.filterReversePortsByCounterpartPortNumber(portNumber)
    return directPorts + reversedPorts
  }

  /**
   * Mirrors the backend case: direct ports are matched on counterpart number and reversed ports on
   * target number.
   */
  @JvmName("filterFrontendForwardedPortsOf")
  fun List<ForwardedPort>.filterFrontendForwardedPorts(portNumber: Int): List<ForwardedPort> {
    val directPorts = this.filterDirectPortsByCounterpartPortNumber(portNumber)
    val reversedPorts = this.filterReversePortsByTargetPortNumber(portNumber)
    return directPorts + reversedPorts
  }

  /**
   * In strict mode the number is not compared, and only the first global port in the list is
   * returned. Otherwise every global or per-client direct port with an equal target is kept.
   * Example: non-strict, target 8080, ports [global 8080, direct 3000, direct 8080] yields the
   * first and third.
   */
  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val strict = PortForwardingManagerImpl.isStrictMode()
    var isTypeFound = false
    return this.filter {
      val isFiltered = if (strict) {
        it.configuration.isGlobalForwardedPort()
      }
      else {
        (it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()) &&
        it.targetPortNumber == targetPortNumber
      }

      if (isFiltered) {
        // in strict mode only the first match is kept
        if (strict) {
          if (isTypeFound.not()) {
            isTypeFound = isFiltered
            isFiltered
          }
          else {
            false
          }
        }
        else {
          isFiltered
        }
      }
      else {
        false
      }
    }
  }

  /**
   * Same selection as the target-number variant, but compared on counterpartPortNumber.
   */
  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val strict = PortForwardingManagerImpl.isStrictMode()
    var isTypeFound = false
    return this.filter {
      val isFiltered = if (strict) {
        it.configuration.isGlobalForwardedPort()
      }
      else {
        (it.configuration.isGlobalForwardedPort() || it.configuration.isPerClientDirectForwardedPort()) &&
        it.counterpartPortNumber == counterpartPortNumber
      }

      if (isFiltered) {
        // in strict mode only the first match is kept
        if (strict) {
          if (isTypeFound.not()) {
            isTypeFound = isFiltered
            isFiltered
          }
          else {
            false
          }
        }
        else {
          isFiltered
        }
      }
      else {
        false
      }
    }
  }

  /**
   * Here the switch is lenient, not strict. When lenient, every per-client reversed port with the
   * given target is kept. Otherwise the number is ignored and only the first per-client reversed
   * port survives.
   */
  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(targetPortNumber: Int): List<ForwardedPort> {
    val lenient = PortForwardingManagerImpl.isLenient()
    var isTypeFound = false
    return this.filter {
      val isFiltered = if (lenient) {
        it.configuration.isPerClientReversedForwardedPort() && it.targetPortNumber == targetPortNumber
      }
      else {
        it.configuration.isPerClientReversedForwardedPort()
      }

      if (isFiltered) {
        // outside lenient mode only the first match is kept
        if (lenient.not()) {
          if (isTypeFound.not()) {
            isTypeFound = isFiltered
            isFiltered
          }
          else {
            false
          }
        }
        else {
          isFiltered
        }
      }
      else {
        false
      }
    }
  }

  /**
   * In strict mode, the first per-client reversed port is returned whatever its number. Otherwise,
   * all per-client reversed ports with an equal counterpart number are kept.
   */
  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(counterpartPortNumber: Int): List<ForwardedPort> {
    val strict = PortForwardingManagerImpl.isStrictMode()
    var isTypeFound = false
    return this.filter {
      val isFiltered = if (strict) {
        it.configuration.isPerClientReversedForwardedPort()
      }
      else {
        it.configuration.isPerClientReversedForwardedPort() && it.counterpartPortNumber == counterpartPortNumber
      }

      if (isFiltered) {
        // in strict mode only the first match is kept
        if (strict) {
          if (isTypeFound.not()) {
            isTypeFound = isFiltered
            isFiltered
          }
          else {
            false
          }
        }
        else {
          isFiltered
        }
      }
      else {
        false
      }
    }
  }
}
