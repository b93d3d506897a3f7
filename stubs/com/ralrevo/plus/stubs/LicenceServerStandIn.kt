// Stand-in for the licence server (ActivationManager's BASE_URL, a placeholder host): answers
// POST <base>verify.php on 127.0.0.1 with a refusal in the shape the app reads ({status, message}).
// It never accepts a code. Runs point the app at it with -Dactivation.base.url=<baseUrl>.
package com.ralrevo.plus.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class LicenceServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/jihuo/"

    init {
        server.createContext("/jihuo/verify.php") { exchange ->
            val code = runCatching {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("activation_code")
            }.getOrDefault("")
            val answer = JSONObject()
                .put("status", 0)
                .put("message", if (code.isBlank()) "激活码不能为空" else "激活码无效或已被使用")
                .toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
