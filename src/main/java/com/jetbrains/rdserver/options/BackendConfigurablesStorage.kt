package com.jetbrains.rdserver.options

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

// The settings pages plug-ins register as <applicationConfigurable/projectConfigurable id="..." instance="..." groupId="..."/>.
class BackendConfigurablesStorage(project: Project?) {
  private val configurables = LinkedHashMap<String, Configurable>()
  private val groupIds = HashMap<String, String>()

  init {
    for (element in PluginXml.extensions) {
      val isProjectLevel = element.tagName == "projectConfigurable"
      if (element.tagName != "applicationConfigurable" && (!isProjectLevel || project == null)) continue
      val cls = Class.forName(element.getAttribute("instance"))
      val configurable = if (isProjectLevel) cls.getDeclaredConstructor(Project::class.java).newInstance(project) else cls.getDeclaredConstructor().newInstance()
      configurables[element.getAttribute("id")] = configurable as Configurable
      element.getAttribute("groupId").takeIf { it.isNotEmpty() }?.let { groupIds[element.getAttribute("id")] = it }
    }
  }

  val configurablesInfos: List<ConfigurableInfo>
    get() = configurables.map { (id, configurable) -> ConfigurableInfo(id, configurable.displayName, groupIds[id]) }

  val groupInfos: List<ConfigurableGroupInfo>
    get() = groupIds.entries.groupBy({ it.value }, { it.key }).map { (groupId, ids) -> ConfigurableGroupInfo(groupId, ids) }

  val allConfigurables: Map<String, Configurable>
    get() = configurables

  fun getConfigurable(id: String): Configurable? = configurables[id]
}
