/*
 * Offers an action that forwards a suggested port and opens it in a browser. Both handlers stop
 * early when browser opening is unavailable or the data context holds no port suggestion. update
 * hides the action once the suggested host port is already forwarded; actionPerformed forwards the
 * port and defers opening it.
 */
package com.jetbrains.rdserver.portForwarding.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys

internal class ForwardPortAndOpenInBrowserAction: DumbAwareAction() {

    companion object {
        private val actionTextKey: String

        init {
            // The bundle key is stored XOR-encoded and decoded once here
            val chars = "".toCharArray()
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 26
                    1 -> 99
                    2 -> 94
                    3 -> 104
                    4 -> 76
                    5 -> 82
                    else -> 28
                }
                // Each char is XORed with 109 xor a salt chosen by index mod 7; index 8 gives salt
                // 99, so the mask is 14. Repeating the step restores the char.
                chars[i] = (chars[i].code xor (109 xor salt)).toChar()
            }
            actionTextKey = String(chars).intern()
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun update(e: AnActionEvent) {
        // When unavailable, this returns without touching visibility or text.
        if (OpenInBrowserAction.unavailabilityReason() != null) return

        val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
        val isPortAlreadyForwarded = ForwardPortAction.isPortForwarded(suggestion.suggestedHostPort)
        e.presentation.isVisible = !isPortAlreadyForwarded
        e.presentation.text = PlatformSplitBundle.message(actionTextKey)
    }

    override fun actionPerformed(e: AnActionEvent) {
        if (OpenInBrowserAction.unavailabilityReason() != null) return
        val suggestion = e.dataContext.getData(PortForwardingDataKeys.SUGGESTION) ?: return
        val project = e.project ?: return
        val port =
            ForwardPortAction.forwardPortForSuggestion(suggestion, project) ?: return

        // invokeLater queues the browser opening to run after this handler returns.
        application.invokeLater {
            OpenInBrowserAction.openInBrowser(port)
        }
    }

}
