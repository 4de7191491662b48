/*
 * Holds a host and a rearrange request, forwarding the request to the host's rearrangeActions when
 * invoked; the result uses the same type as an expand response.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal class BindWithModelRearrange(private val host: BackendAsyncActionHost,
                                      private val request: AsyncActionRearrangeRequest) {
    suspend operator fun invoke(): AsyncActionGroupExpandResponse {
        return host.rearrangeActions(request)
    }
}
