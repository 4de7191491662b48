// Stand-in for the thin client (not the real program): a peer on the other end of the protocol that answers from its own state.
package com.jetbrains.thinclient

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.patchEngineModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.codeWithMe.model.sshAgentModel
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import java.util.Collections
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ThinClient(val name: String, val kind: ClientKind) {
  val protocol = Protocol(name)
  val lifetime = LifetimeDefinition()
  var acceptsReverseForwarding: Boolean = true
  val openedUrls = ArrayList<String>()
  var session: ClientAppSessionImpl? = null
    private set

  init {
    protocol.portForwardingModel.askReverseForwardingConfirmation.set { acceptsReverseForwarding }
    protocol.portForwardingModel.openInBrowser.advise(lifetime) { openedUrls.add(it) }
  }

  fun connect(): ClientAppSessionImpl {
    val newSession = ClientAppSessionImpl(ClientId(name), name, kind, protocol)
    ClientSessionsManager.addSession(newSession)
    session = newSession
    return newSession
  }

  fun openProject(project: Project): ClientProjectSessionImpl = session!!.openProjectSession(project)

  fun disconnect() {
    session?.let { ClientSessionsManager.removeSession(it) }
    session = null
    lifetime.terminate()
  }

  var accountUrl: String = "http://localhost/account"
  var signInAllowed: Boolean = true
  val acceptedAgreements = ArrayList<String>()
  val sshKeyPair: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  val sshPublicKeyBlob: ByteArray = sshString("ssh-ed25519".toByteArray()) + sshString(sshKeyPair.public.encoded.takeLast(32).toByteArray())

  init {
    val jba = protocol.jbaInfoModel
    jba.getServiceConfiguration.set { JbaServiceConfigurationModel(accountUrl) }
    jba.performLogin.set {
      if (!signInAllowed) return@set LoginResultModel(null, "sign-in refused by $name")
      val user = JbaUserModel(name, name, "$name@localhost")
      jba.jbaAuthData.value = JbaAuthDataModel(user, UUID.randomUUID().toString())
      LoginResultModel(user, null)
    }
    jba.getAvailableLicenses.set { LicenseListResultModel(emptyList(), "licence server refused ${it.productCode}") }
    jba.issueTrialLicense.set { LicenseListResultModel(emptyList(), "licence server refused a trial of ${it.productCode} with consent ${it.consentOptions}") }
    jba.issueTrialLicenseDryRun.set { LicenseListResultModel(emptyList(), "licence server refused a trial of ${it.productCode}") }
    jba.recordAgreementAcceptance.set {
      acceptedAgreements.add("${it.productCode} ${it.documentName} ${it.acceptedVersion}")
      AgreementAcceptanceResultModel(null)
    }
    protocol.sshAgentModel.requestIdentities.set { listOf(SshKeyIdentity(sshPublicKeyBlob, "$name@thin-client".toByteArray())) }
    protocol.sshAgentModel.sign.set {
      if (!it.keyBlob.contentEquals(sshPublicKeyBlob)) return@set FailureSignRequestResult("no such key in the agent of $name")
      val signer = Signature.getInstance("Ed25519")
      signer.initSign(sshKeyPair.private)
      signer.update(it.data)
      SuccessSignRequestResult(sshString("ssh-ed25519".toByteArray()) + sshString(signer.sign()))
    }
  }

  private fun sshString(bytes: ByteArray): ByteArray = ByteBuffer.allocate(4 + bytes.size).putInt(bytes.size).put(bytes).array()

  val registeredActions: MutableMap<String, ActionRegistrationModel> = Collections.synchronizedMap(LinkedHashMap())

  init {
    protocol.asyncActionsModel.registerActions.advise(lifetime) { models -> models.forEach { registeredActions[it.id] = it } }
  }

  fun wire(password: String? = null, connection: com.jetbrains.rd.util.lifetime.Lifetime = lifetime): com.intellij.platform.split.connection.P.U {
    val wire = com.intellij.platform.split.connection.P.U(protocol, kind, password)
    connection.onTermination { wire.P().value = com.intellij.platform.split.connection.P.Closed }
    return wire
  }

  fun join(connection: com.jetbrains.rd.util.lifetime.Lifetime = lifetime, host: (com.intellij.platform.split.connection.P.U) -> java.util.concurrent.CompletableFuture<com.intellij.platform.split.connection.P.N>): com.intellij.platform.split.connection.P.N {
    val answer = host(wire(connection = connection)).get()
    session = ClientSessionsManager.getAppSessions(kind).filterIsInstance<ClientAppSessionImpl>().firstOrNull { it.protocol === protocol }
    return answer
  }

  val receivedPatches: MutableList<RdPatch> = CopyOnWriteArrayList()
  var logs: Map<String, String>? = mapOf("thinClient.log" to "$name: client log\n")
  private val offeredFiles = ConcurrentHashMap<UUID, ByteArray>()
  private val receivedFiles = ConcurrentHashMap<UUID, CompletableFuture<ByteArray>>()

  init {
    protocol.patchEngineModel.patches.advise(lifetime) { receivedPatches.add(it) }
    protocol.diagnosticsModel.sendFile.advise(lifetime) { receivedFile(it.request.uuid).complete(it.content) }
    protocol.diagnosticsModel.collectClientLogs.set { _ -> logs?.let { offerLogs(it) } }
    protocol.diagnosticsModel.requestFile.set { uuid -> offeredFiles.remove(uuid) ?: throw IllegalArgumentException("No file $uuid is offered") }
  }

  fun receivedFile(uuid: UUID): CompletableFuture<ByteArray> = receivedFiles.computeIfAbsent(uuid) { CompletableFuture() }

  private fun offerLogs(files: Map<String, String>): FileTransmissionRequest {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      files.forEach { (fileName, text) ->
        zip.putNextEntry(ZipEntry(fileName))
        zip.write(text.toByteArray())
        zip.closeEntry()
      }
    }
    val request = FileTransmissionRequest("$name-logs.zip", UUID.randomUUID())
    offeredFiles[request.uuid] = bytes.toByteArray()
    return request
  }

  val popupUiModel: com.jetbrains.rd.ide.model.BePopupUiModel
    get() = protocol.getOrCreateExtension(com.jetbrains.rd.ide.model.BePopupUiModel::class) { com.jetbrains.rd.ide.model.BePopupUiModel() }

  init {
    popupUiModel.activePopups.view(lifetime) { entry, id, popup -> popup.result.advise(entry) { if (it != null) popupUiModel.activePopups.remove(id) } }
  }

  val luxDrawOperations = CopyOnWriteArrayList<com.jetbrains.rd.ide.model.LxDrawOperations>()

  init {
    protocol.getOrCreateExtension(com.jetbrains.rd.ide.model.LuxModel::class) { com.jetbrains.rd.ide.model.LuxModel() }.drawOperations.advise(lifetime) { luxDrawOperations.add(it) }
  }
}
