/*
 * Links settings pages to the client's settings session. A group wraps the storage's pages, and a
 * Settings object finds pages across groups. A controller forwards a page's progress to the client
 * model. The service binds a BackendRemoteSettingsHost under its own lifetime and terminates that
 * lifetime on dispose.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class BackendConfigurableGroup(val configurables: Map<String, Configurable>)

/**
 * The group shares the storage's live map rather than a copy.
 */
fun createGroup(storage: BackendConfigurablesStorage): BackendConfigurableGroup = BackendConfigurableGroup(storage.allConfigurables)

// The settings the pages see in their data context; a page found through them may be changed, so OK checks it too.
fun RemoteSettingsSession.createMySettings(
  host: BackendRemoteSettingsHost,
  probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  groups: List<BackendConfigurableGroup>,
): Settings = object : Settings() {
  /**
   * Groups are searched in list order and the first match wins; the result is null when no group
   * has the id.
   */
  override fun find(id: String): Configurable? =
    groups.firstNotNullOfOrNull { it.configurables[id] }?.also { probablyChangedConfigurables.add(it) }
}

/**
 * Null when the page does not provide a top component.
 */
fun asTopComponentProvider(configurable: Configurable): Configurable.TopComponentProvider? = configurable as? Configurable.TopComponentProvider

fun componentController(model: TopComponentControllerModel, lifetime: Lifetime, host: BackendRemoteSettingsHost): Configurable.TopComponentController =
  object : Configurable.TopComponentController {
    override fun showProgress(start: Boolean) {
      // Progress updates are dropped once the lifetime has ended.
      if (lifetime.isAlive) model.progress.set(start)
    }
  }

// Started for each remote client's project session (plugin.xml clientProjectSessionStartup): publishes its settings session.
class BackendRemoteSettingsService(session: ClientProjectSession) : Disposable {
  private val lifetime = LifetimeDefinition()

  init {
    // The host lives until dispose terminates this lifetime.
    BackendRemoteSettingsHost(lifetime, session.project, session.appSession).bind()
  }

  override fun dispose() {
    lifetime.terminate()
  }
}
