/*
 * Returns the first controller-kind client session, or null if there is none; the JvmName overload
 * gives Java callers the same lookup.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

fun Application.getControllerSessionOrNull(): ClientAppSession? =
  ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull()

@JvmName("controllerSessionOrNull")
fun getControllerSessionOrNull(application: Application): ClientAppSession? = application.getControllerSessionOrNull()
