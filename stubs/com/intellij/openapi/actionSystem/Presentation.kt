// Stand-in for the IDE platform (not the real library): how an action shows itself.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.concurrent.ConcurrentHashMap

class Presentation {
  var text: String? = null
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("text", old, value)
    }
  var isVisible: Boolean = true
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("visible", old, value)
    }
  var isEnabled: Boolean = true
    set(value) {
      val old = field
      field = value
      changes.firePropertyChange("enabled", old, value)
    }

  private val changes = PropertyChangeSupport(this)
  private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

  fun addPropertyChangeListener(listener: PropertyChangeListener) {
    changes.addPropertyChangeListener(listener)
  }

  fun removePropertyChangeListener(listener: PropertyChangeListener) {
    changes.removePropertyChangeListener(listener)
  }

  fun <T : Any> getClientProperty(key: Key<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return clientProperties[key] as T?
  }

  fun <T : Any> putClientProperty(key: Key<T>, value: T?) {
    if (value == null) clientProperties.remove(key) else clientProperties[key] = value
  }

  fun clone(): Presentation = Presentation().also {
    it.text = text
    it.isVisible = isVisible
    it.isEnabled = isEnabled
    it.clientProperties.putAll(clientProperties)
  }
}
