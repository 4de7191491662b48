package com.jetbrains.rdserver.core

import com.intellij.ide.plugins.PluginXml
import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoteProjectSessionImpl(project: Project, appSession: RemoteAppSessionImpl) : ClientProjectSessionImpl(project, appSession) {
  fun preloadServices(scope: CoroutineScope) {
    for (descriptor in PluginXml.services.filter { it.level == ServiceLevel.PROJECT && acceptsClient(it.client) }) {
      scope.launch { getService(Class.forName(descriptor.serviceInterface, true, javaClass.classLoader)) }
    }
  }
}
