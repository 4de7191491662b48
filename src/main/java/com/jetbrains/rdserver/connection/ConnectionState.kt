/*
 * Outcomes of asking whether a connecting client may join.
 */
package com.jetbrains.rdserver.connection

enum class ConnectionState {
    ACCEPT,
    HAS_PASSWORD,
    USER_DECLINE,
    GUEST_LIMIT
}
