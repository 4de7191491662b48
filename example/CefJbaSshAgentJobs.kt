/*
 * Exercises three backend services from a client and prints one summary line for each. The first
 * is a browser resource handler serving requests against a local HTTP server. The second is the
 * account host's login, sign-out, agreement and licence calls. The third is an SSH agent forwarder
 * driven by the command-line ssh-add and ssh-keygen tools. startLocalServer and serve are the
 * shared building blocks: the first supplies echo and redirect endpoints, and the second plays the
 * browser side of a CefResourceHandler. Each part cleans up after itself, stopping the server in a
 * finally block and ending the forwarder's lifetime before deleting its directory.
 */
package example

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwarder
import com.jetbrains.thinclient.ThinClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.ExampleCefPostData
import org.cef.network.ExampleCefPostDataBytes
import org.cef.network.ExampleCefRequest
import org.cef.network.ExampleCefResponse

object CefJbaSshAgentJobs {
  fun run(client: ThinClient) {
    println("browser resource: " + browserResource())
    println("account data: " + accountData(client))
    println("ssh agent forwarding: " + sshAgentForwarding(client))
  }

  // echoes the method, the X-Test header and the body on /echo; /moved redirects to /echo
  fun startLocalServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The server is bound to loopback on port 0, so the system picks a free port that callers read
    // back from address.port.
    createContext("/echo") { exchange ->
      val body = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Test")} ${exchange.requestBody.readBytes().decodeToString()}".toByteArray()
      exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
      exchange.responseHeaders.add("X-Echo", "yes")
      // The announced length equals the body's byte count; for the POST below the body is "POST 1
      // hello browser", which is 4+1+1+1+13 = 20 bytes.
      exchange.sendResponseHeaders(200, body.size.toLong())
      // use closes the response body stream once the body is written, which completes the
      // exchange.
      exchange.responseBody.use { it.write(body) }
    }
    createContext("/moved") { exchange ->
      exchange.responseHeaders.add("Location", "/echo")
      // A length of -1 means no response body is sent; only the status and the Location header go
      // out before the exchange is closed.
      exchange.sendResponseHeaders(302, -1)
      exchange.close()
    }
    // start runs the server in the background on its default executor, and apply returns the
    // already started server.
    start()
  }

  /**
   * Everything serve observed: whether processRequest accepted the request, whether Continue was
   * called, the filled response, the length reported with the headers and the body chunks in read
   * order.
   */
  class Served(val opened: Boolean, val continued: Boolean, val response: ExampleCefResponse, val length: Int, val chunks: List<String>)

  // the browser bridge's part: hand the request over, then read the headers and the body in chunks of 8 bytes
  fun serve(handler: CefResourceHandler, request: ExampleCefRequest): Served {
    /**
     * Set from the callback so the caller can see whether the handler signalled through Continue.
     */
    var continued = false
    val callback = object : CefCallback {
      override fun Continue() {
        continued = true
      }

      override fun cancel() {}
    }
    val response = ExampleCefResponse()
    val length = IntRef()
    val chunks = ArrayList<String>()
    /**
     * When processRequest refuses, headers and body are never read, and the result carries the
     * untouched response, the length left as IntRef holds it, and no chunks.
     */
    if (!handler.processRequest(request, callback)) return Served(false, continued, response, length.get(), chunks)
    handler.getResponseHeaders(response, length, StringRef())
    /**
     * An 8-byte buffer splits the body into small chunks; if each read fills the buffer, the
     * 20-byte echo body comes as chunks of 8, 8 and 4 bytes.
     */
    val buffer = ByteArray(8)
    val read = IntRef()
    /**
     * Reading stops at the first false from readResponse; each chunk decodes only the read.get()
     * bytes written into the buffer on that call.
     */
    while (handler.readResponse(buffer, buffer.size, read, callback)) chunks.add(String(buffer, 0, read.get()))
    handler.cancel()
    return Served(true, continued, response, length.get(), chunks)
  }

  private fun browserResource(): String {
    val server = startLocalServer()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      // The POST body is split over two byte elements, so the echoed text shows whether the
      // handler sends them joined and in order.
      val post = serve(BackendDefaultCefResourceHandler(), ExampleCefRequest("$base/echo", "POST", mapOf("X-Test" to "1"),
                                                       ExampleCefPostData(listOf(ExampleCefPostDataBytes("hello ".toByteArray()), ExampleCefPostDataBytes("browser".toByteArray())))))
      // The 302 answer's status and Location header are printed as the handler returned them.
      val moved = serve(BackendDefaultCefResourceHandler(), ExampleCefRequest("$base/moved", "GET", emptyMap(), null))
      // A scheme no handler can open exercises the branch of serve where processRequest refuses.
      val unopenable = serve(BackendDefaultCefResourceHandler(), ExampleCefRequest("nosuchscheme://backend/x", "GET", emptyMap(), null))
      return "POST /echo -> opened ${post.opened}, status ${post.response.status} ${post.response.mimeType}, length ${post.length}, " +
             "X-Echo ${post.response.getHeaderByName("X-Echo")}, body '${post.chunks.joinToString("")}' in ${post.chunks.size} chunks; " +
             "GET /moved -> status ${moved.response.status} to ${moved.response.getHeaderByName("Location")} (not followed); " +
             "nosuchscheme:// -> opened ${unopenable.opened}"
    }
    finally {
      // stop(0) stops without waiting for open exchanges; being in finally, it also runs when a
      // serve call throws.
      server.stop(0)
    }
  }

  private fun accountData(client: ThinClient): String = runBlocking {
    // The cast throws ClassCastException if the client's session is not an app session.
    val host = BackendJbaInfoModelHost.getInstance(client.session as ClientAppSession)
    // The login name is read before and after performLogin so the change shows up; ?. yields null
    // while no user data is set.
    val before = host.userData.value?.loginName
    val login = host.performLogin(JBAccountInfoService.LoginMode.WEB, null)
    val signedIn = host.userData.value?.loginName
    val hasToken = host.idToken.value != null
    // Setting the client-side auth data to null, then reading the host's login name and id token,
    // shows what the host keeps once the client drops its data.
    client.protocol.jbaInfoModel.jbaAuthData.value = null
    val after = host.userData.value?.loginName to host.idToken.value
    val configuration = host.getServiceConfiguration().accountUrl
    val agreement = host.recordAgreementAcceptance("XX", "privacy", Version(1, 2))
    // The three licence calls are cast to RequestFailed and throw ClassCastException on any other
    // result; only their error messages are printed.
    val licences = host.getAvailableLicenses("XX") as JBAccountInfoService.LicenseListResult.RequestFailed
    val trial = host.issueTrialLicense("XX", listOf("marketing")) as JBAccountInfoService.LicenseListResult.RequestFailed
    val dryRun = host.dryRunIssueTrialLicense("XX") as JBAccountInfoService.LicenseListResult.RequestFailed
    "user before $before; login ${login::class.java.simpleName} -> user $signedIn, id token $hasToken; signed out -> $after; " +
    "configuration $configuration; agreement ${agreement::class.java.simpleName} ${client.acceptedAgreements}; " +
    "licences: '${licences.errorMessage}'; trial: '${trial.errorMessage}'; dry run: '${dryRun.errorMessage}'"
  }

  private fun sshAgentForwarding(client: ThinClient): String {
    // A nested lifetime lets the forwarder be ended on its own without ending the client's
    // lifetime.
    val lifetime = client.lifetime.createNested()
    val forwarder = SshAgentForwarder(lifetime, SshAgentConnection(client.protocol), null)
    runBlocking { forwarder.start() }
    // The agent socket path is the forwarder's ipcKey; its parent directory also receives the key
    // and data files written below, so one recursive delete at the end clears them all.
    val dir = File(forwarder.ipcKey).parentFile
    // Writes the client's public key in the single-line form of key type plus Base64 blob, which
    // ssh-keygen -Y reads to pick the matching key from the agent.
    val publicKey = File(dir, "client.pub").apply { writeText("ssh-ed25519 " + java.util.Base64.getEncoder().encodeToString(client.sshPublicKeyBlob) + "\n") }
    val data = File(dir, "data").apply { writeText("signed through the forwarded agent\n") }
    val list = ssh(forwarder.ipcKey, "ssh-add", "-l")
    // ssh-keygen -Y sign writes its signature beside the data file as data.sig, which the check
    // below reads; this call's output is discarded.
    ssh(forwarder.ipcKey, "ssh-keygen", "-Y", "sign", "-q", "-f", publicKey.path, "-n", "file", data.path)
    // Runs under sh so the data file can be fed to the check on standard input by redirection.
    val check = ssh(forwarder.ipcKey, "sh", "-c", "ssh-keygen -Y check-novalidate -n file -f ${publicKey.path} -s ${data.path}.sig < ${data.path}")
    lifetime.terminate()
    // Waits up to 5000 ms for the forwarder to finish before checking that its socket file has
    // been removed.
    forwarder.waitFor(5000)
    val socketGone = !File(forwarder.ipcKey).exists()
    dir.deleteRecursively()
    return "ssh-add -l -> '$list'; ssh-keygen -Y sign with the agent, check -> '$check'; socket gone after the lifetime ends: $socketGone"
  }

  private fun ssh(socket: String, vararg command: String): String {
    // SSH_AUTH_SOCK points the tools at the forwarded socket; stderr is merged into stdout so
    // error messages end up in the returned text.
    val process = ProcessBuilder(*command).redirectErrorStream(true).apply { environment()["SSH_AUTH_SOCK"] = socket }.start()
    // The output is read to its end before waitFor, so a full pipe cannot leave the process
    // blocked.
    return process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
  }
}
