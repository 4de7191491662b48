/*
 * Carries the client app session that a request is processed for.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession

class RequestExecutionContext(val session: ClientAppSession)
