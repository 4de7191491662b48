// Stand-in for the platform's split-mode helpers (not the real library): the client's ssh agent, reached over the protocol.
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.sshAgentModel
import com.jetbrains.rd.framework.IProtocol
import kotlinx.coroutines.runBlocking

class SshAgentConnection(private val protocol: IProtocol) {
  fun requestIdentities(arg: RequestIdentitiesArg): List<SshKeyIdentity> = runBlocking { protocol.sshAgentModel.requestIdentities.startSuspending(arg) }

  fun sign(arg: SignRequestArg): SignRequestResult = runBlocking { protocol.sshAgentModel.sign.startSuspending(arg) }
}
