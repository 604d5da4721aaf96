/*
 * Starts the example with context path /api and checks which paths pass without a token. The
 * resource server's default permitted paths must pass with the prefix, "/healthz" without it, and
 * /api/resource/me must still answer 401.
 */
package io.gitee.zhangbinhub.acp.example.solon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.noear.solon.test.HttpTester
import org.noear.solon.test.SolonTest
import java.net.ServerSocket

/**
 * 007_server's permitted paths under a context path: the defaults with it, "/healthz" without it.
 */
@SolonTest(App::class, args = ["--server.contextPath=/api"])
class ContextPathTest : HttpTester() {
    companion object {
        @JvmStatic
        @BeforeAll
        fun freePort() {
            // The free port is passed as a system property to the application that this test class
            // starts.
            System.setProperty("server.port", ServerSocket(0).use { it.localPort }.toString())
        }
    }

    @Test
    fun permittedPathsPassUnderTheContextPath() {
        listOf("/api/error", "/api/open/anything", "/api/example/ip", "/healthz").forEach {
            // Any status but 401 counts as passing; the path is used as the failure message.
            assertNotEquals(401, path(it).exec("GET").code(), it)
        }
        assertEquals(401, path("/api/resource/me").exec("GET").code())
    }
}
