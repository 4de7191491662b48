/*
 * Holds a session's id and client name as read-only values.
 */
package com.jetbrains.rdserver.connection2

class SessionManager(val sessionId: String, val clientName: String)
