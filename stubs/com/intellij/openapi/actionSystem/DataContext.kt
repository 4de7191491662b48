// Stand-in for the IDE platform (not the real library): data an action reads by key.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

fun interface DataContext {
  fun getData(dataId: String): Any?

  fun <T : Any> getData(key: DataKey<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return getData(key.name) as T?
  }
}

class DataKey<T : Any> private constructor(val name: String) {
  companion object {
    /**
     * Each call builds a new key, unlike the platform, which keeps one shared key per name.
     */
    @JvmStatic
    fun <T : Any> create(name: String): DataKey<T> = DataKey(name)
  }

  fun `is`(dataId: String): Boolean = name == dataId
}

object CommonDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField
  val NAVIGATABLE_ARRAY: DataKey<Array<out Any>> = DataKey.create("Navigatable_array")
  @JvmField
  val VIRTUAL_FILE: DataKey<com.intellij.openapi.vfs.VirtualFile> = DataKey.create("virtualFile")
}

object SimpleDataContext {
  @JvmStatic
  fun of(values: Map<DataKey<*>, Any>): DataContext {
    val byName = values.mapKeys { it.key.name }
    return DataContext { byName[it] }
  }
}
