/*
 * Boots the application, opens the 'example' project and connects one controller thin client. It
 * then runs each job group in a fixed order against that same client and project, so state left by
 * earlier groups carries into later ones, and exits with status 0.
 */
package example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.thinclient.ThinClient
import kotlin.system.exitProcess

fun main() {
  // Sets the root logger to WARNING, so info-level log lines do not mix with the printed results.
  java.util.logging.Logger.getLogger("").level = java.util.logging.Level.WARNING
  ApplicationManager.boot()
  val project = ProjectManager.openProject("example")
  val client = ThinClient("controller", ClientKind.CONTROLLER)
  ConnectionJobs.connect(client)
  PortForwardingJobs.run(project, client)
  CefJbaSshAgentJobs.run(client)
  ActionsJobs.run(project, client)
  ConnectionJobs.run(project, client)
  EditorStateJobs.run(project, client)
  UiSettingsJobs.run(project, client)
  EditorsProjectViewJobs.run(project, client)
  PopupsToolWindowsJobs.run(project, client)
  LuxJobs.run(client)
  exitProcess(0)
}
