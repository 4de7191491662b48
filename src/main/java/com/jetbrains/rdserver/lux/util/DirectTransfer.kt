/*
 * Registers Swing components to be handed to a client as they are, under increasing ids in one
 * global map, for the span of a lifetime.
 */
package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDirectTransferControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

class DirectTransferComponent(val session: ClientAppSession, val component: JComponent)

private val directTransferIds = AtomicInteger()

/**
 * Shared by all sessions; each entry lasts exactly as long as the lifetime given at creation.
 */
val directTransferComponents = ConcurrentHashMap<Int, DirectTransferComponent>()

// The Swing component itself, shown by the client as it is; placed in the data context panel so its data context reaches it.
fun createDirectTransferComponent(lifetime: Lifetime, session: ClientAppSession, component: JComponent, dataContextPanel: JComponent? = null): BeControl {
    val id = directTransferIds.incrementAndGet()
    /**
     * bracketIfAlive runs the add only while the lifetime is alive and runs the remove when it
     * terminates; on a dead lifetime nothing is registered, but the id is still returned.
     */
    lifetime.bracketIfAlive({ directTransferComponents[id] = DirectTransferComponent(session, component) }, { directTransferComponents.remove(id) })
    /**
     * A component that already has a parent stays where it is.
     */
    if (dataContextPanel != null && component.parent == null) {
        lifetime.bracketIfAlive({ dataContextPanel.add(component) }, { dataContextPanel.remove(component) })
    }
    /**
     * The preferred size is read once, so later size changes are not reflected in the returned
     * control.
     */
    val size = component.preferredSize
    return BeDirectTransferControl(id, size.width, size.height)
}
