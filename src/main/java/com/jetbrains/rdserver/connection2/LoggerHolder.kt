/*
 * Shared top-level logger filed under ConnectionCoordinator, reachable from Java as LoggerHolder.
 */
@file:JvmName("LoggerHolder")

package com.jetbrains.rdserver.connection2

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

val logger: Logger = logger<ConnectionCoordinator>()
