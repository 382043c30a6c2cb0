/*
 * Stand-in for the download server and the two Internet probes: one HTTPS server on 127.0.0.1:443
 * serving the files under [root]/<host name>/. The JVM reaches it through stubs/hosts and trusts
 * its certificate through stubs/keystore.p12 (see the surefire argLine in pom.xml).
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object WebStub {
    /** The folder served; a test may point it at a changed copy. */
    @Volatile var root = File("stubs/www")
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/keystore.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
                val file = File(root, host + exchange.requestURI.path)
                when {
                    !file.isFile -> exchange.sendResponseHeaders(404, -1)
                    exchange.requestMethod == "HEAD" -> exchange.sendResponseHeaders(200, -1)
                    else -> file.readBytes().let {
                        exchange.sendResponseHeaders(200, it.size.toLong())
                        exchange.responseBody.write(it)
                    }
                }
                exchange.close()
            }
            start()
        }
    }
}
