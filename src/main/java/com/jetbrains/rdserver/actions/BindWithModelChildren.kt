/*
 * Pairs a host with one update request, deferring the children lookup until the object is invoked.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class BindWithModelChildren(private val host: BackendAsyncActionHost,
                                     private val request: AsyncActionUpdateRequest) {
    /**
     * Each call queries the host again; no result is cached.
     */
    suspend operator fun invoke(): List<ActionRegistrationModel> {
        return host.getChildren(request)
    }
}
