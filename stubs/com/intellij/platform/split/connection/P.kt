// Stand-in for the split-mode transport (not the real library): a client's wires, their status and the host's answer per wire.
package com.intellij.platform.split.connection

import com.intellij.openapi.client.ClientKind
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property

open class P {
  object J : P()
  object F : P()
  object Closed : P()

  enum class N { ACCEPTED, PASSWORD_REQUIRED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED }

  class Credentials(private val password: String) {
    fun K(): Boolean = password.isNotEmpty()
  }

  class Status(private val credentials: Credentials?) : Property<P>(J) {
    fun P(): Credentials? = credentials
  }

  class U(val protocol: IProtocol, val kind: ClientKind, password: String?) {
    private val status = Status(password?.let { Credentials(it) })

    fun P(): Status = status
  }
}
