// Stand-in for the IDE platform (not the real library): data providers attached to components, asked from a component up its parents.
package com.intellij.ide

import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

object DataManager {
  private val providers = ConcurrentHashMap<JComponent, DataProvider>()

  @JvmStatic
  fun registerDataProvider(component: JComponent, provider: DataProvider) {
    providers[component] = provider
  }

  @JvmStatic
  fun removeDataProvider(component: JComponent) {
    providers.remove(component)
  }

  fun getData(component: Component?, dataId: String): Any? =
    generateSequence(component) { it.parent }.mapNotNull { (it as? JComponent)?.let(providers::get)?.getData(dataId) }.firstOrNull()

  @JvmStatic
  fun getInstance(): DataManager = this

  fun getDataContext(component: Component?): com.intellij.openapi.actionSystem.DataContext =
    com.intellij.openapi.actionSystem.DataContext { getData(component, it) }
}
