package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.clientRequestsModel
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking
import java.lang.reflect.ParameterizedType

// Processes one kind of client request; processors are registered in plugin.xml.
interface BackendRdRequestProcessor<T : Any> {
  val description: String

  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: T)

  companion object {
    val EP: ExtensionPointName<BackendRdRequestProcessor<*>> = ExtensionPointName("com.jetbrains.rdserver.rdRequestProcessor")

    // Runs the processor registered for the request's type; a request no processor takes is logged and dropped.
    suspend fun dispatch(context: RequestExecutionContext, request: Any) {
      // The first registered processor whose type accepts the request wins. A processor for a
      // supertype listed earlier takes the request ahead of a narrower one.
      val processor = EP.extensionList.firstOrNull { requestType(it).isInstance(request) }
      if (processor == null) return logger<BackendRdRequestProcessor<*>>().warn("No processor for ${request.javaClass.name}")
      // The cast holds because the request was just checked to be an instance of the processor's
      // type argument. Every dispatch gets a new ChangeScope.
      @Suppress("UNCHECKED_CAST")
      (processor as BackendRdRequestProcessor<Any>).execute(context, ChangeScope(), request)
    }

    // Requires the processor class itself to implement BackendRdRequestProcessor with a plain
    // class as its type argument, not through a superclass.
    private fun requestType(processor: BackendRdRequestProcessor<*>): Class<*> =
      processor.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
        .first { it.rawType == BackendRdRequestProcessor::class.java }.actualTypeArguments[0] as Class<*>
  }
}

// When a thin client's session starts: hands each request it sends to the dispatch.
internal class BackendRdRequestDispatcher : ClientSessionListener {
  override fun sessionStarted(session: ClientAppSession) {
    // Only remote sessions get the handler.
    if (!session.isRemote) return
    // runBlocking holds the calling thread until the processor finishes.
    session.protocol.clientRequestsModel.request.set { runBlocking { BackendRdRequestProcessor.dispatch(RequestExecutionContext(session), it) } }
  }
}
