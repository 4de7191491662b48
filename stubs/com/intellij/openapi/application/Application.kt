// Stand-in for the IDE platform (not the real library): the application, its event thread and its services.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginXml
import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.components.ComponentManagerImpl
import javax.swing.SwingUtilities

class Application : ComponentManagerImpl(ServiceLevel.APP) {
  override fun acceptsClient(client: String?): Boolean = client == null

  override fun constructorArguments(): List<Any> = listOf(this)

  val isDispatchThread: Boolean
    get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) {
    SwingUtilities.invokeLater(runnable)
  }

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  @Volatile
  var isWriteAccessAllowed: Boolean = false
    private set

  fun <T> runWriteAction(computation: () -> T): T {
    com.intellij.util.concurrency.ThreadingAssertions.assertEventDispatchThread()
    val outer = isWriteAccessAllowed
    // Only a flag is set here; the platform's write action also takes the write lock and waits for
    // running read actions to finish.
    isWriteAccessAllowed = true
    try {
      return computation()
    }
    finally {
      isWriteAccessAllowed = outer
    }
  }

  val messageBus: com.intellij.util.messages.MessageBus = com.intellij.util.messages.MessageBus()
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("The application is not started")

  @JvmStatic
  @Synchronized
  fun boot(): Application {
    PluginXml.load()
    return application ?: Application().also { application = it }
  }
}
