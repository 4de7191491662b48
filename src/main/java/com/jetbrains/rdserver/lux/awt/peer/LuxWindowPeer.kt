@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import java.awt.peer.WindowPeer

// The peer of a window drawn for a client (its updateCursorImmediately() is the component peer's).
interface LuxWindowPeer : WindowPeer
