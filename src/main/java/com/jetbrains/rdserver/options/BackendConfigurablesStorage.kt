/*
 * Creates every application configurable, plus the project ones when a project is given. It
 * indexes them by id, with optional group ids, for the lists handed to the client.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

// The settings pages plug-ins register as <applicationConfigurable/projectConfigurable id="..." instance="..." groupId="..."/>.
class BackendConfigurablesStorage(project: Project?) {
  private val configurables = LinkedHashMap<String, Configurable>()
  private val groupIds = HashMap<String, String>()

  init {
    // Reflection needs a no-argument constructor for application pages and a Project constructor
    // for project pages; any failure escapes the constructor of this storage.
    Configurable.APPLICATION_CONFIGURABLE.extensionList.forEach { add(it, Class.forName(it.instance).getDeclaredConstructor().newInstance()) }
    if (project != null) {
      Configurable.PROJECT_CONFIGURABLE.getExtensions(project).forEach { add(it, Class.forName(it.instance).getDeclaredConstructor(Project::class.java).newInstance(project)) }
    }
  }

  private fun add(ep: ConfigurableEP, configurable: Any) {
    // A repeated id replaces the earlier page, but the entry keeps its first position in the map.
    configurables[ep.id] = configurable as Configurable
    // Empty group ids are not recorded, so such pages report a null group.
    ep.groupId.takeIf { it.isNotEmpty() }?.let { groupIds[ep.id] = it }
  }

  val configurablesInfos: List<ConfigurableInfo>
    get() = configurables.map { (id, configurable) -> ConfigurableInfo(id, configurable.displayName, groupIds[id]) }

  val groupInfos: List<ConfigurableGroupInfo>
    get() = groupIds.entries.groupBy({ it.value }, { it.key }).map { (groupId, ids) -> ConfigurableGroupInfo(groupId, ids) }

  val allConfigurables: Map<String, Configurable>
    get() = configurables

  fun getConfigurable(id: String): Configurable? = configurables[id]
}
