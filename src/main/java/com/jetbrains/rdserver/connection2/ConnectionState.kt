/*
 * Sealed session-slot type whose implementations each report an integer state code.
 */
package com.jetbrains.rdserver.connection2

sealed interface ConnectionState : SessionSlot {
    fun stateCode(): Int
}
