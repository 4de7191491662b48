// Stand-in for the split-mode platform helpers (not the real library): the machine fingerprints kept in a JSON file of the system folder.
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

class Fingerprint(val fingerprint: String)

class FingerprintJsonManager {
  fun getProjectFingerprintFilePath(): Path = Paths.get(PathManager.getSystemPath(), "fingerprints.json")

  fun getFingerprints(path: Path, createIfAbsent: Boolean): List<Fingerprint> {
    if (!Files.exists(path)) {
      if (!createIfAbsent) return emptyList()
      Files.writeString(path, "[{\"fingerprint\": \"${UUID.randomUUID()}\"}]")
    }
    return Regex("\"fingerprint\"\\s*:\\s*\"([^\"]*)\"").findAll(Files.readString(path)).map { Fingerprint(it.groupValues[1]) }.toList()
  }
}
