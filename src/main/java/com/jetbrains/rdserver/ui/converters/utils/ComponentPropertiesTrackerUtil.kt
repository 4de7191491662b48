/*
 * Pushes a Swing component's state onto a client control. Each function first reports the current
 * value at once. Only when the track options ask for change tracking does it then add a
 * property-change listener, which is removed when the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {

  fun JComponent.trackComponentDefaultProperties(trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    control.initDefaultProperties(this)
    if (!trackOptions.componentChangeTrack) return
    // Any property change, whatever its name, re-applies every default property from the
    // component, not only the one that changed.
    val listener = PropertyChangeListener { control.initDefaultProperties(this) }
    lifetime.bracketIfAlive({ addPropertyChangeListener(listener) }, { removePropertyChangeListener(listener) })
  }

  // Reports the client property's current value once, then each change while tracked.
  fun JComponent.trackComponentNamedProperty(name: String, trackOptions: TrackOptions, lifetime: Lifetime, onChange: (Any?) -> Unit) {
    onChange(getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return
    val listener = PropertyChangeListener { onChange(it.newValue) }
    lifetime.bracketIfAlive({ addPropertyChangeListener(name, listener) }, { removePropertyChangeListener(name, listener) })
  }
}
