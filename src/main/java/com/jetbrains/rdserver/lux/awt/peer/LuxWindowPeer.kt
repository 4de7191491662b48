@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import java.awt.peer.WindowPeer

// The host toolkit's window peer stands in for the Lux toolkit's, which is not in the files.
typealias LuxWindowPeer = WindowPeer
