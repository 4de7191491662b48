// Stand-in for the IDE platform (not the real library): the host's system and log folders; the host's log is written to idea.log there.
package com.intellij.openapi.application

import java.io.File
import java.io.FileOutputStream
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

object PathManager {
  /**
   * Unlike the platform, both folders live in a temp folder per process, deleted at exit.
   */
  private val home = File(System.getProperty("java.io.tmpdir"), "rdserver-backend-" + ProcessHandle.current().pid()).also { home ->
    Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
  }

  private val logDir: File by lazy {
    File(home, "log").also { dir ->
      dir.mkdirs()
      val handler = object : StreamHandler(FileOutputStream(File(dir, "idea.log"), true), SimpleFormatter()) {
        override fun publish(record: LogRecord?) {
          super.publish(record)
          flush()
        }
      }
      java.util.logging.Logger.getLogger("").addHandler(handler)
    }
  }

  @JvmStatic
  fun getLogPath(): String = logDir.path

  @JvmStatic
  fun getSystemPath(): String = File(home, "system").also { it.mkdirs() }.path
}
