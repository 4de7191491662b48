/*
 * Gathers diagnostic logs in a remote development setup into one temporary zip and can send that
 * zip to a requesting client session once the local user agrees. collectLogsBackend drives the
 * work: it first queries each distinct remote client app session concurrently through
 * collectClientLogs, then writes the local logs and each client's zip under a unique per-session
 * folder name. getLogsFromBackend wraps this with a consent dialog and a file transmission, and
 * the archive is deleted once sending ends. User-visible strings are stored encoded and are
 * decoded lazily by decryptString and ConsentDialogStrings, each of which caches its results in
 * its own array.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Fetches one client's logs as a File through that session's BackendDiagnosticsHost; each failure
 * here propagates to collectClientLogs, which records it against this client and keeps going with
 * the others.
 */
private suspend fun getLogsFromClient(session: ClientAppSession): File {
  // The seed is truncated to its low 32 bits by toInt() and is used by decryptString both to
  // locate the string and to derive its key.
  val stringSeed = 27316987154795L
  val host = BackendDiagnosticsHost.getInstance(session)
  val sessionName = session.name
  // A null request ends this client's collection with LogTransmissionException instead of
  // returning a File.
  val logRequest = host.getLog()
                   ?: throw LogTransmissionException(decryptString(995214510 - 58340, -995083440 - 60780, stringSeed.toInt()))
  // The transfer is shown as an indeterminate progress step, and the File produced by
  // sendLogRequest is returned as is.
  return indeterminateStep(IdeBundle.message(decryptString(995214510 - 58341, -995214510 + 61936, stringSeed.toInt()))) {
    sendLogRequest(logRequest, sessionName, session)
  }
}

// Strings of this file are stored encoded and decoded on first use
private val encodedStrings: List<String> =
  decodeStringChunks("", 34, 110, ::stringChunkMask) + decodeStringChunks("", 32, 114, ::stringChunkMask)

/**
 * Cache of decoded strings filled on first use, indexed by the value decryptString computes, so
 * each string is decoded at most once.
 */
private val decodedStrings = arrayOfNulls<String>(24)

/**
 * The logger category is the BackendDiagnosticsHost class, so these messages appear under that
 * class's name.
 */
private val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Builds a temporary zip of local logs and, if requested, of every other remote client's logs,
 * then returns it; the caller owns the file and must delete it. Client logs are gathered before
 * the zip is opened, so a cancellation during that phase leaves no archive behind.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  val stringSeed = 24914589052656L
  // Without client collection the list is empty, and archiveUserLogs then adds nothing.
  val userLogs = if (collectClientLogs) {
    withProgress(project = project,
                 title = IdeBundle.message(decryptString(-516284730 + 49278, 516284730 - 56281, stringSeed.toInt())),
                 cancellable = true) {
      collectClientLogs()
    }
  }
  else {
    emptyList()
  }

  // The archive name prefix depends on whether this process runs as a remote development host.
  val appPrefix = if (AppMode.isRemoteDevHost()) decryptString(-516284730 + 49280, -516284730 + 45904, stringSeed.toInt())
  else decryptString(-516284730 + 49281, 516284730 - 55009, stringSeed.toInt())
  // The current date is formatted into the file name, so archives made at different times get
  // different names.
  val date = SimpleDateFormat(decryptString(-516284730 + 49274, -516284730 + 34834, stringSeed.toInt())).format(Date())
  // The third argument asks for the file to be deleted on JVM exit, as a backstop if the caller
  // never removes it.
  val archive = FileUtil.createTempFile(
    "${appPrefix}${decryptString(-516284730 + 49275, -516284730 + 56520, stringSeed.toInt())}$date",
    decryptString(-516284730 + 49276, 516284730 - 39681, stringSeed.toInt()),
    true
  )

  // Writing runs under non-cancellable progress, so once the zip is being filled the user cannot
  // stop it.
  withProgress(project = project,
               title = IdeBundle.message(decryptString(-516284730 + 49286, -516284730 + 27611, stringSeed.toInt())),
               cancellable = false) {
    // Zip writing and file copying are blocking I/O, so they run on the IO dispatcher.
    withContext(Dispatchers.IO) {
      // use closes the zip even if adding entries throws.
      Compressor.Zip(archive).use { zip ->
        collectLocalLogs(project, zip)
        // A fresh name generator per archive keeps the session folder names unique within this
        // zip.
        archiveUserLogs(userLogs, UniqueNameGenerator(), zip)
      }
    }
  }

  // The archive is complete and closed at this point.
  return archive
}

/**
 * Adds each client's zip to the archive and logs every per-client failure. A triple can carry a
 * file, a message, both or neither, and the two are handled independently.
 */
private fun archiveUserLogs(
  userLogs: List<Triple<File?, String, String?>>,
  prefixGenerator: UniqueNameGenerator,
  compressor: Compressor.Zip,
) {
  val stringSeed = 76402021162224L
  // The sanitized session name is made unique, so two clients with the same name do not write into
  // the same folder of the archive.
  userLogs.forEach { (zipFile, sessionName, exceptionMessage) ->
    val sessionPrefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(sessionName))
    // The client's temporary zip is deleted right after its entries are copied, so it does not
    // outlive this call.
    zipFile?.let {
      compressor.addAllFromZip(it.toPath(), sessionPrefix)
      deleteTempDirectory(it.toPath())
    }
    // Failures are logged as errors together with the session name and are not rethrown, so the
    // rest of the archive is still written.
    if (exceptionMessage != null) {
      logger.error(decryptString(-1152105300 + 43166, 1152105300 - 47803, stringSeed.toInt()) + sessionName +
                   decryptString(-1152105300 + 43167, 1152105300 - 45948, stringSeed.toInt()) + exceptionMessage)
    }
  }
}

/**
 * With a project, the action runs under background progress titled with title; without one, it
 * runs in a plain coroutineScope with no progress UI, and title and cancellable are then ignored.
 */
private suspend fun <T> withProgress(
  project: Project?,
  title: String,
  cancellable: Boolean,
  action: suspend CoroutineScope.() -> T,
): T =
  if (project == null) coroutineScope { action() }
  else withBackgroundProgress(project, title, cancellable, action)

/**
 * Reads the fingerprint entries from the project fingerprint file path and keeps only their
 * fingerprint values.
 */
fun getFingerprints(): FingerprintsData {
  val jsonManager = FingerprintJsonManager()
  val path = jsonManager.getProjectFingerprintFilePath()
  return FingerprintsData(jsonManager.getFingerprints(path, true).map { it.fingerprint })
}

/**
 * Handles a client's request for backend logs. It returns null when the user declines or when
 * anything fails; otherwise it starts sending the archive and returns the request's name and UUID
 * at once, without waiting for the transfer to finish.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  val stringSeed = 116644401683987L
  logger.info(decryptString(1679924190 - 60455, -1679924190 + 61180, stringSeed.toInt()))

  val sessionName = session.name
  // Owner sessions skip the dialog; every other session needs the local user to press OK.
  val consent = askForLogCollection(projectId, session, sessionName)

  if (!consent) {
    return null
  }

  try {
    // Client logs are always included here, so the archive also holds logs from the other
    // connected clients.
    val backendArchive = collectLogsBackend(projectId?.toProject(), true)

    // The transmission host is looked up on the EDT.
    val transmissionHost = withContext(Dispatchers.EDT) {
      transmissionHost(session)
    }
    // A random UUID gives each transfer a distinct identity, which is returned to the caller in
    // LogFileData.
    val request = FileTransmissionRequest(decryptString(1679924190 - 60456, -1679924190 + 47752, stringSeed.toInt()),
                                          UUID.randomUUID())
    // handleAsync runs whether the send succeeds or fails, so the archive is deleted in both
    // cases.
    transmissionHost.sendFileAsync(backendArchive, request).handleAsync { _, _ ->
      deleteTempDirectory(backendArchive.toPath())
    }

    return LogFileData(request.name, request.uuid)
  }
  catch (e: Throwable) {
    // Any Throwable from collection or sending is only logged as a warning, and the caller then
    // receives null.
    logger.warn(decryptString(1679924190 - 60458, -1679924190 + 47808, stringSeed.toInt()), e)
  }

  return null
}

/**
 * Asks the local user whether logs may be sent to the client described by clientDescription; it
 * returns true only when OK is pressed.
 */
private suspend fun askForLogCollection(
  projectId: RdProjectId?,
  session: ClientAppSession,
  clientDescription: String
): Boolean {
  // The owner session is treated as already consenting.
  if (session.isOwner) {
    return true
  }

  // The dialog runs on the EDT with the local ClientId as context, so it is shown to the local
  // user and not to the requesting client.
  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    // The modal dialog is shown inside a write-intent read action on the EDT.
    writeIntentReadAction {
      val stringSeed = 30267092446742L
      // The message embeds the client description and the local log directory path, so the user
      // sees who is asking and which logs are meant.
      Messages.showOkCancelDialog(
        projectId?.toProject(),
        SplitBackendBundle.message(
          ConsentDialogStrings.decrypt(-457958580 + 53196, 457958580 - 40133, stringSeed.toInt()),
          clientDescription,
          PathManager.getLogPath()
        ),
        PlatformSplitBundle.message(ConsentDialogStrings.decrypt(-457958580 + 53198, -457958580 + 36194, stringSeed.toInt())),
        SplitBackendBundle.message(ConsentDialogStrings.decrypt(-457958580 + 53201, -457958580 + 46715, stringSeed.toInt())),
        CommonBundle.getCancelButtonText(),
        Messages.getWarningIcon()
      ) == Messages.OK
    }
  }
}

/**
 * @return list of tuples: (temporary zip, session name, exception message in case of failure while collecting logs)
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  // Only the projects of the current session are searched for remote clients.
  val currentSession = application.currentSession
  // When the caller is itself a remote client, its own client id is excluded so it is not asked
  // for its own logs; for a local caller the id is null and no session is filtered out.
  val currentClientId = if (currentSession.isRemote) currentSession.clientId else null

  // The remote sessions of all those projects are merged into one list.
  val remoteProjectSessions = currentSession.projectSessions
    .flatMap { ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE) }
    .filter { it.clientId != currentClientId }

  // distinct ensures that a client present in several projects is queried only once.
  val clientAppLogSessions = remoteProjectSessions.map { it.appSession }.distinct()

  // Progress is sized to the number of clients, and mapConcurrent queries them in parallel; each
  // result or failure becomes one triple, so a single failing client does not stop the rest.
  return reportProgress(clientAppLogSessions.size) { reporter ->
    clientAppLogSessions.mapConcurrent { clientApp ->
      // collecting logs from each presented RemoteClient session at this point of success
      try {
        val log = getLogsFromClient(clientApp)
        if (log != null) {
          // exception is null
          Triple(log, clientApp.name, null)
        }
        else {
          // exceptionMessage is here because we want to communicate this information to the user and continue to collect all other logs
          Triple(null, clientApp.name, "failure during collecting logs from client. See details in IDE logs")
        }
      }
      catch (throwable: Throwable) {
        // exceptionMessage is here because we want to communicate this information to the user and continue to collect all other logs
        Triple(null, clientApp.name, throwable.message)
      }
    }
  }.toList()
}

/**
 * Decodes the string at a computed index and caches it. The cache is keyed by index only, so a
 * later call with the same index but a different cipherKey still returns the first result.
 */
private fun decryptString(indexKey: Int, cipherKey: Int, seed: Int): String {
  // The index is indexKey xor seed xor a fixed constant, reduced to 16 bits.
  val index = (indexKey xor seed xor 0x31b4) and 0xffff
  decodedStrings[index]?.let { return it }
  // An index past the end of the encoded list returns an empty string and caches nothing.
  val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
  // The low byte of the first encoded char selects the key offset, and cipherKey xor seed supplies
  // both key bytes.
  return decryptChars(chars, stringKeyOffset(chars[0].code and 0xff), cipherKey xor seed).also { decodedStrings[index] = it }
}

// Splits the blob into length-prefixed chunks and unmasks each of them
private fun decodeStringChunks(blob: String, firstLength: Int, key: Int, mask: (Int) -> Int): List<String> {
  val result = ArrayList<String>()
  var position = 0
  var length = firstLength
  while (true) {
    // An empty blob yields no chunks; without this check, substring would throw for a positive
    // length.
    if (blob.isEmpty()) break
    val chars = blob.substring(position, position + length).toCharArray()
    for (k in chars.indices) {
      // The mask repeats every 7 chars; position 6 falls to the else branch of the mask function.
      chars[k] = (chars[k].code xor (key xor mask(k % 7))).toChar()
    }
    // Chunks are interned, so equal decoded strings share one instance.
    result.add(String(chars).intern())
    position += length
    if (position >= blob.length) break
    // The char after a chunk is read as the next length and skipped before the next substring is
    // taken.
    length = blob[position].code
    position++
  }
  return result
}

/**
 * Decodes chars in place with two running 8-bit keys, one for even positions and one for odd
 * positions, and returns the interned result.
 */
private fun decryptChars(chars: CharArray, offset: Int, mixedKey: Int): String {
  // The even key starts as the low byte minus the offset, wrapped into 0..255: a low byte of 10
  // and an offset of 20 give -10, which becomes 246.
  var evenKey = (mixedKey and 0xff) - offset
  if (evenKey < 0) evenKey += 256
  // The odd key starts the same way from the second byte of mixedKey.
  var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
  if (oddKey < 0) oddKey += 256
  for (k in chars.indices) {
    if (k % 2 == 0) {
      chars[k] = (chars[k].code xor evenKey).toChar()
      // The key is rotated right by 3 within 8 bits and xored with the char just decoded. For a
      // key of 15 and 'A' (65): 15 ushr 3 is 1, 15 shl 5 is 480, together 481; 481 xor 65 is 416,
      // and 416 and 0xff is 160. Each char therefore depends on all earlier chars of the same
      // parity, so decoding must run from left to right.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
    }
    else {
      chars[k] = (chars[k].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
    }
  }
  return String(chars).intern()
}

/**
 * Returns a fixed mask for chunk positions 0 to 5 and for the else case.
 */
private fun stringChunkMask(position: Int): Int = when (position) {
  0 -> 1
  1 -> 42
  2 -> 86
  3 -> 115
  4 -> 2
  5 -> 56
  else -> 42
}

/**
 * A fixed table keyed by the low byte of the first encoded char; keys 0 to 254 are listed, and 255
 * takes the else value.
 */
private fun stringKeyOffset(value: Int): Int = when (value) {
  0 -> 191; 1 -> 77; 2 -> 226; 3 -> 184; 4 -> 11; 5 -> 162; 6 -> 157; 7 -> 210
  8 -> 14; 9 -> 18; 10 -> 213; 11 -> 195; 12 -> 166; 13 -> 254; 14 -> 7; 15 -> 178
  16 -> 46; 17 -> 15; 18 -> 51; 19 -> 62; 20 -> 205; 21 -> 119; 22 -> 156; 23 -> 26
  24 -> 92; 25 -> 96; 26 -> 236; 27 -> 238; 28 -> 151; 29 -> 252; 30 -> 222; 31 -> 158
  32 -> 240; 33 -> 201; 34 -> 123; 35 -> 230; 36 -> 45; 37 -> 63; 38 -> 229; 39 -> 32
  40 -> 214; 41 -> 209; 42 -> 148; 43 -> 98; 44 -> 169; 45 -> 235; 46 -> 182; 47 -> 57
  48 -> 109; 49 -> 127; 50 -> 85; 51 -> 93; 52 -> 200; 53 -> 136; 54 -> 75; 55 -> 117
  56 -> 90; 57 -> 30; 58 -> 74; 59 -> 13; 60 -> 161; 61 -> 149; 62 -> 143; 63 -> 134
  64 -> 181; 65 -> 47; 66 -> 56; 67 -> 28; 68 -> 103; 69 -> 204; 70 -> 133; 71 -> 5
  72 -> 145; 73 -> 243; 74 -> 2; 75 -> 175; 76 -> 179; 77 -> 194; 78 -> 48; 79 -> 172
  80 -> 120; 81 -> 118; 82 -> 203; 83 -> 153; 84 -> 108; 85 -> 60; 86 -> 244; 87 -> 53
  88 -> 41; 89 -> 4; 90 -> 22; 91 -> 55; 92 -> 3; 93 -> 190; 94 -> 81; 95 -> 197
  96 -> 146; 97 -> 144; 98 -> 232; 99 -> 242; 100 -> 241; 101 -> 114; 102 -> 130; 103 -> 79
  104 -> 198; 105 -> 167; 106 -> 52; 107 -> 251; 108 -> 94; 109 -> 38; 110 -> 246; 111 -> 68
  112 -> 64; 113 -> 199; 114 -> 132; 115 -> 101; 116 -> 220; 117 -> 170; 118 -> 65; 119 -> 189
  120 -> 250; 121 -> 192; 122 -> 115; 123 -> 228; 124 -> 73; 125 -> 80; 126 -> 245; 127 -> 231
  128 -> 211; 129 -> 160; 130 -> 12; 131 -> 82; 132 -> 155; 133 -> 212; 134 -> 83; 135 -> 173
  136 -> 95; 137 -> 49; 138 -> 121; 139 -> 159; 140 -> 219; 141 -> 176; 142 -> 69; 143 -> 187
  144 -> 36; 145 -> 239; 146 -> 29; 147 -> 253; 148 -> 224; 149 -> 54; 150 -> 89; 151 -> 216
  152 -> 19; 153 -> 97; 154 -> 217; 155 -> 71; 156 -> 34; 157 -> 20; 158 -> 0; 159 -> 23
  160 -> 255; 161 -> 186; 162 -> 6; 163 -> 125; 164 -> 99; 165 -> 76; 166 -> 150; 167 -> 171
  168 -> 87; 169 -> 59; 170 -> 131; 171 -> 128; 172 -> 247; 173 -> 9; 174 -> 196; 175 -> 152
  176 -> 234; 177 -> 137; 178 -> 188; 179 -> 91; 180 -> 225; 181 -> 223; 182 -> 141; 183 -> 163
  184 -> 177; 185 -> 147; 186 -> 142; 187 -> 249; 188 -> 16; 189 -> 106; 190 -> 113; 191 -> 78
  192 -> 140; 193 -> 42; 194 -> 61; 195 -> 139; 196 -> 1; 197 -> 206; 198 -> 105; 199 -> 8
  200 -> 70; 201 -> 100; 202 -> 110; 203 -> 35; 204 -> 233; 205 -> 21; 206 -> 202; 207 -> 154
  208 -> 10; 209 -> 124; 210 -> 174; 211 -> 208; 212 -> 102; 213 -> 86; 214 -> 218; 215 -> 88
  216 -> 183; 217 -> 248; 218 -> 43; 219 -> 129; 220 -> 39; 221 -> 122; 222 -> 193; 223 -> 126
  224 -> 104; 225 -> 112; 226 -> 58; 227 -> 37; 228 -> 135; 229 -> 168; 230 -> 107; 231 -> 237
  232 -> 185; 233 -> 66; 234 -> 24; 235 -> 17; 236 -> 138; 237 -> 116; 238 -> 72; 239 -> 27
  240 -> 207; 241 -> 25; 242 -> 33; 243 -> 165; 244 -> 50; 245 -> 227; 246 -> 40; 247 -> 215
  248 -> 164; 249 -> 221; 250 -> 111; 251 -> 84; 252 -> 67; 253 -> 180; 254 -> 44; else -> 31
}

// Encoded strings of the log collection consent dialog, decoded on first use
private object ConsentDialogStrings {
  /**
   * Encoded consent dialog strings. They use the same chunk format as the file-level list, but
   * with their own mask and key offset table.
   */
  private val encoded: List<String> =
    decodeStringChunks("", 47, 13, ::consentChunkMask) + decodeStringChunks("", 24, 95, ::consentChunkMask)

  /**
   * Per-index cache of decoded consent strings, filled on first use.
   */
  private val decoded = arrayOfNulls<String>(5)

  /**
   * Works like decryptString, but with its own index constant, offset table and cache, and it is
   * also cached by index only.
   */
  fun decrypt(indexKey: Int, cipherKey: Int, seed: Int): String {
    // The constant is negative as an Int, but only its low 16 bits affect the masked index.
    val index = (indexKey xor seed xor 0xffffc50f.toInt()) and 0xffff
    decoded[index]?.let { return it }
    val chars = encoded.getOrNull(index)?.toCharArray() ?: return ""
    return decryptChars(chars, consentKeyOffset(chars[0].code and 0xff), cipherKey xor seed).also { decoded[index] = it }
  }

  /**
   * Chunk mask for the consent strings; position 6 uses the else value.
   */
  private fun consentChunkMask(position: Int): Int = when (position) {
    0 -> 89
    1 -> 79
    2 -> 56
    3 -> 122
    4 -> 5
    5 -> 117
    else -> 17
  }

  /**
   * Key offset table for the consent strings, keyed by the first char's low byte; 255 takes the
   * else value.
   */
  private fun consentKeyOffset(value: Int): Int = when (value) {
    0 -> 105; 1 -> 195; 2 -> 180; 3 -> 84; 4 -> 247; 5 -> 223; 6 -> 173; 7 -> 41
    8 -> 166; 9 -> 76; 10 -> 77; 11 -> 24; 12 -> 148; 13 -> 101; 14 -> 36; 15 -> 198
    16 -> 133; 17 -> 43; 18 -> 79; 19 -> 230; 20 -> 62; 21 -> 115; 22 -> 210; 23 -> 75
    24 -> 201; 25 -> 19; 26 -> 149; 27 -> 0; 28 -> 48; 29 -> 34; 30 -> 23; 31 -> 167
    32 -> 177; 33 -> 130; 34 -> 144; 35 -> 50; 36 -> 125; 37 -> 55; 38 -> 209; 39 -> 89
    40 -> 14; 41 -> 31; 42 -> 54; 43 -> 172; 44 -> 135; 45 -> 56; 46 -> 11; 47 -> 155
    48 -> 108; 49 -> 178; 50 -> 73; 51 -> 136; 52 -> 179; 53 -> 188; 54 -> 16; 55 -> 66
    56 -> 138; 57 -> 8; 58 -> 211; 59 -> 222; 60 -> 33; 61 -> 103; 62 -> 53; 63 -> 205
    64 -> 159; 65 -> 81; 66 -> 111; 67 -> 150; 68 -> 249; 69 -> 218; 70 -> 67; 71 -> 160
    72 -> 96; 73 -> 98; 74 -> 140; 75 -> 30; 76 -> 29; 77 -> 245; 78 -> 158; 79 -> 162
    80 -> 236; 81 -> 208; 82 -> 216; 83 -> 112; 84 -> 151; 85 -> 213; 86 -> 58; 87 -> 238
    88 -> 82; 89 -> 27; 90 -> 47; 91 -> 91; 92 -> 143; 93 -> 114; 94 -> 46; 95 -> 145
    96 -> 117; 97 -> 241; 98 -> 12; 99 -> 37; 100 -> 65; 101 -> 131; 102 -> 226; 103 -> 194
    104 -> 69; 105 -> 157; 106 -> 170; 107 -> 106; 108 -> 3; 109 -> 182; 110 -> 2; 111 -> 60
    112 -> 240; 113 -> 78; 114 -> 102; 115 -> 124; 116 -> 175; 117 -> 186; 118 -> 45; 119 -> 214
    120 -> 35; 121 -> 74; 122 -> 224; 123 -> 38; 124 -> 235; 125 -> 80; 126 -> 85; 127 -> 168
    128 -> 109; 129 -> 17; 130 -> 248; 131 -> 13; 132 -> 116; 133 -> 123; 134 -> 242; 135 -> 246
    136 -> 225; 137 -> 228; 138 -> 202; 139 -> 93; 140 -> 215; 141 -> 233; 142 -> 156; 143 -> 1
    144 -> 217; 145 -> 152; 146 -> 199; 147 -> 239; 148 -> 234; 149 -> 227; 150 -> 132; 151 -> 251
    152 -> 250; 153 -> 22; 154 -> 184; 155 -> 21; 156 -> 7; 157 -> 118; 158 -> 40; 159 -> 189
    160 -> 119; 161 -> 203; 162 -> 95; 163 -> 120; 164 -> 110; 165 -> 83; 166 -> 32; 167 -> 28
    168 -> 104; 169 -> 206; 170 -> 252; 171 -> 187; 172 -> 20; 173 -> 196; 174 -> 255; 175 -> 44
    176 -> 253; 177 -> 174; 178 -> 161; 179 -> 192; 180 -> 42; 181 -> 122; 182 -> 5; 183 -> 94
    184 -> 59; 185 -> 207; 186 -> 231; 187 -> 219; 188 -> 127; 189 -> 212; 190 -> 18; 191 -> 169
    192 -> 49; 193 -> 146; 194 -> 57; 195 -> 15; 196 -> 142; 197 -> 113; 198 -> 165; 199 -> 237
    200 -> 100; 201 -> 90; 202 -> 164; 203 -> 107; 204 -> 176; 205 -> 61; 206 -> 121; 207 -> 232
    208 -> 141; 209 -> 193; 210 -> 97; 211 -> 52; 212 -> 163; 213 -> 200; 214 -> 153; 215 -> 134
    216 -> 197; 217 -> 191; 218 -> 190; 219 -> 204; 220 -> 147; 221 -> 25; 222 -> 99; 223 -> 229
    224 -> 128; 225 -> 63; 226 -> 10; 227 -> 185; 228 -> 183; 229 -> 244; 230 -> 70; 231 -> 26
    232 -> 221; 233 -> 254; 234 -> 6; 235 -> 154; 236 -> 92; 237 -> 51; 238 -> 126; 239 -> 68
    240 -> 129; 241 -> 64; 242 -> 9; 243 -> 181; 244 -> 137; 245 -> 220; 246 -> 71; 247 -> 243
    248 -> 39; 249 -> 139; 250 -> 87; 251 -> 88; 252 -> 72; 253 -> 171; 254 -> 86; else -> 4
  }
}
