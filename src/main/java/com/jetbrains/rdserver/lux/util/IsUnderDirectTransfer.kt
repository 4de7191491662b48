package com.jetbrains.rdserver.lux.util

import java.awt.Component
import javax.swing.SwingUtilities

// Whether the component is inside a Swing component handed to a client as it is.
fun isUnderDirectTransfer(component: Component): Boolean =
    directTransferComponents.values.any { SwingUtilities.isDescendingFrom(component, it.component) }
