// Stand-in for the generated settings protocol model (not the real library): the settings sessions a client opens, their pages and components.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RemoteSettingsSessionKey(val projectId: String?)

data class ConfigurableInfo(val id: String, val displayName: String, val groupId: String?)

data class ConfigurableGroupInfo(val id: String, val configurableIds: List<String>)

open class ConfigurableComponentContent

class EmptyConfigurableComponentContent : ConfigurableComponentContent()

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()

class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}

class TopComponentControllerModel {
  val progress = Property(false)
}

class TopComponentModel {
  val topComponentControllerModel = Property<TopComponentControllerModel?>(null)
  val topComponent = Property<BeControl?>(null)
}

class ConfigurableModel {
  val apply = Signal<Unit>()
  val reset = Signal<Unit>()
  val checkIsModified = Signal<Unit>()
  val isModified = Property<Boolean?>(null)
  val contentComponent = Property<ConfigurableComponent?>(null)
  val topComponentModel = Property<TopComponentModel?>(null)
}

class RemoteSettingsSession(val configurablesInfos: List<ConfigurableInfo>, val groupInfos: List<ConfigurableGroupInfo>) {
  val canBeDisposed = Property(false)
  val plannedToDispose = Property(false)
  val apply = Signal<Unit>()
  val cancel = Signal<Unit>()
  val searchFilter = Property("")
  val configurablesModels = ViewableMap<String, ConfigurableModel>()
}

/**
 * In this stub every session, property, signal and map is a local reactive value that no protocol
 * binds, unlike the generated rd model, whose members stay in sync with the other side.
 */
class RemoteSettingsModel {
  val remoteSettingsSessions = ViewableMap<RemoteSettingsSessionKey, RemoteSettingsSession>()
}

fun IProtocol.getRemoteSettingsModel(): RemoteSettingsModel = getOrCreateExtension(RemoteSettingsModel::class) { RemoteSettingsModel() }
