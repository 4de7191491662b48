/*
 * Sealed marker; only types in this package and module can implement it.
 */
package com.jetbrains.rdserver.connection2

sealed interface SessionSlot
