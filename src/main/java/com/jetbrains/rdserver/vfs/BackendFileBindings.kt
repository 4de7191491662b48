/*
 * Gives each path a per-session id, 1 for the first path bound and 2 for the next; binding a path
 * again returns its existing id.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.WeakHashMap

private val fileIds = WeakHashMap<ClientAppSession, MutableMap<String, RdFileId>>()

fun bind(file: VirtualFile, session: ClientAppSession): RdFileId? = synchronized(fileIds) {
  val ids = fileIds.getOrPut(session) { HashMap() }
  ids.getOrPut(file.path) { RdFileId(ids.size + 1) }
}
