/*
 * Gets the patch-engine document synchronizer for a file id from the session's editor host, or
 * null when the host returns none.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.editors.BackendEditorHost

fun RdFileId.toSynchronizerOrNull(session: ClientAppSession): PatchEngineDocumentSynchronizer? =
  BackendEditorHost.getInstance(session).tryGetDocumentSynchronizer(this)
