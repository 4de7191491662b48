/*
 * A client project session that ties a project to a remote app session and adds nothing to its
 * base.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project

class RemoteProjectSessionImpl(project: Project, appSession: RemoteAppSessionImpl) : ClientProjectSessionImpl(project, appSession)
