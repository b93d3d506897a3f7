// Stand-in for the app's update server (its address, UPDATE_INFO_URL in SettingsUpdateCardContent,
// is a placeholder host; checkForUpdate reads -Dupdate.info.url first): serves the version
// information (VersionInfo JSON) and the package file from this machine, on 127.0.0.1.
package com.ralrevo.plus.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class UpdateServerStandIn(version: String, versionCode: Int, description: String, apk: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    val versionInfoUrl: String get() = "$base/version.json"

    init {
        server.createContext("/version.json") { exchange ->
            val body = JSONObject()
                .put("version", version)
                .put("versionCode", versionCode)
                .put("description", description)
                .put("downloadUrl", "$base/app.apk")
                .put("forceUpdate", false)
                .toString().toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/app.apk") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, apk.length())
            exchange.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
