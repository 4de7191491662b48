// Stand-in for the split-mode platform (not the real library): a call's suspending handler, run with the client id of whoever set it and a lifetime for the request.
package com.intellij.openapi.rd.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking

fun <TReq, TRes> RdCall<TReq, TRes>.setSuspendPreserveClientId(handler: suspend Lifetime.(TReq) -> TRes) {
  val clientId = ClientId.current
  // Blocks the calling thread; the platform suspends.
  set { request ->
    val requestLifetime = LifetimeDefinition()
    try {
      ClientId.withExplicitClientId(clientId) { runBlocking { requestLifetime.handler(request) } }
    }
    finally {
      requestLifetime.terminate()
    }
  }
}
