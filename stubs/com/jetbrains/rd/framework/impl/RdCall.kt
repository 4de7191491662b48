// Stand-in for the rd framework (not the real library): a call runs the handler the other side set on it.
package com.jetbrains.rd.framework.impl

interface IRdCall<in TReq, out TRes> {
  suspend fun startSuspending(request: TReq): TRes
}

class RdCall<TReq, TRes> : IRdCall<TReq, TRes> {
  private var handler: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  override suspend fun startSuspending(request: TReq): TRes {
    val current = handler ?: throw IllegalStateException("No handler is set on the other side of the call")
    return current(request)
  }
}
