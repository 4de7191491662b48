// Stand-in for the generated protocol model (not the real library): the ssh agent part of a client's protocol.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class RequestIdentitiesArg(val requesterProcessInfo: String?)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt, val requesterProcessInfo: String?, val sessionId: ByteArray?)

data class SshKeyIdentity(val keyBlob: ByteArray, val comment: ByteArray)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

class FailureSignRequestResult(val reason: String) : SignRequestResult()

/**
 * Unlike the generated rd model, these calls reach no remote side here; they run only a handler
 * set locally.
 */
class SshAgentModel {
  val requestIdentities: RdCall<RequestIdentitiesArg, List<SshKeyIdentity>> = RdCall()
  val sign: RdCall<SignRequestArg, SignRequestResult> = RdCall()
}

val IProtocol.sshAgentModel: SshAgentModel
  get() = getOrCreateExtension(SshAgentModel::class) { SshAgentModel() }
