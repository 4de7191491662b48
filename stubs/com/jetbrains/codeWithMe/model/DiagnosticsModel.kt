// Stand-in for the generated protocol model (not the real library): log collection and file transfer between the backend and a client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Signal
import java.util.UUID

data class LogFileData(val name: String, val uuid: UUID)

data class FingerprintsData(val fingerprints: List<String>)

data class FileTransmission(val request: FileTransmissionRequest, val content: ByteArray)

class DiagnosticsModel {
  val getBackendLogs: RdCall<RdProjectId?, LogFileData?> = RdCall()
  val getFingerprints: RdCall<Unit, FingerprintsData> = RdCall()
  val collectClientLogs: RdCall<Unit, FileTransmissionRequest?> = RdCall()
  val requestFile: RdCall<UUID, ByteArray> = RdCall()
  val sendFile: Signal<FileTransmission> = Signal()
}

val IProtocol.diagnosticsModel: DiagnosticsModel
  get() = getOrCreateExtension(DiagnosticsModel::class) { DiagnosticsModel() }
