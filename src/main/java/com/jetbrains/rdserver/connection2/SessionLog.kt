/*
 * Shared logger for session code, registered under the SessionManager class.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.openapi.diagnostic.Logger

val sessionLogger: Logger = Logger.getInstance(SessionManager::class.java)
