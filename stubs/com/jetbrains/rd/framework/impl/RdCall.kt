// Stand-in for the rd framework (not the real library): a call runs the handler the other side set on it.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime

interface IRdCall<in TReq, out TRes> {
  suspend fun startSuspending(request: TReq): TRes
}

class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  override suspend fun startSuspending(request: TReq): TRes {
    taskHandler?.let { task -> return Lifetime.using { task(it, request).await() } }
    val current = handler ?: throw IllegalStateException("No handler is set on the other side of the call")
    return current(request)
  }

  private var taskHandler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    taskHandler = handler
  }
}
