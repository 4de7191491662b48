// Stand-in for the generated protocol model (not the real library): requests the client sends for the backend to process.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class RdRefreshRequest

class ClientRequestsModel {
  val request: RdCall<Any, Unit> = RdCall()
}

val IProtocol.clientRequestsModel: ClientRequestsModel
  get() = getOrCreateExtension(ClientRequestsModel::class) { ClientRequestsModel() }
