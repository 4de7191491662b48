/*
 * Captures a host and an update request so that group expansion runs only when this object is
 * invoked as a function.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class BindWithModelExpand(private val host: BackendAsyncActionHost,
                                   private val request: AsyncActionUpdateRequest) {
    suspend operator fun invoke(): AsyncActionGroupExpandResponse {
        return host.expandGroup(request)
    }
}
