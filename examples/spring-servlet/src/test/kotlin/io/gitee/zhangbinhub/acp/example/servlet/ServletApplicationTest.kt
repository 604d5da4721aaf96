/*
 * End-to-end tests of the servlet example on a random port, with console output captured. They
 * cover the initialization order and startup log, JSON error answers, WebSocket server id
 * resolution and sending, the WebSocket client lifecycle, and the Redis lock and serial number
 * beans. connect builds an ExampleWebSocketClient and connects it to /ws/servlet plus the given
 * suffix, with an optional clientId header; next polls its queue for up to 5 s.
 */
package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.exceptions.WebSocketException
import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketClient
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketServerServlet
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.redisson.api.RedissonClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.web.socket.WebSocketHttpHeaders

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension::class)
class ServletApplicationTest {
    @LocalServerPort
    var port = 0

    @Autowired
    lateinit var logAdapter: LogAdapter

    @Autowired
    lateinit var distributedLock: DistributedLock

    @Autowired
    lateinit var generateSerialNumber: GenerateSerialNumber

    @Autowired
    lateinit var redissonClient: RedissonClient

    /**
     * The client's own id only registers it on the client side; the server resolves its id from
     * the path, query or header.
     */
    private fun connect(clientId: String, path: String, header: String? = null) =
        ExampleWebSocketClient(logAdapter, clientId).apply {
            // With no header value, null is passed instead of empty headers.
            connect(URI("ws://127.0.0.1:$port/ws/servlet$path"), header?.let { WebSocketHttpHeaders().apply { add("clientId", it) } })
        }

    private fun ExampleWebSocketClient.next() = received.poll(5, SECONDS)

    @Test
    fun startupRunsInitializationsInAscendingOrderAndLogsThePort(output: CapturedOutput) {
        // The system >= 0 check matters: indexOf gives -1 when the line is missing, and -1 would
        // pass the comparison that follows.
        val system = output.all.indexOf("start system initialization[${Int.MIN_VALUE}] : System Initialization")
        assertTrue(system >= 0 && system < output.all.indexOf("start system initialization[1] : Example Initialization"))
        assertTrue(output.all.contains("System startup completed on port $port!"))
    }

    @Test
    fun controllerExceptionsAreAnsweredWithJsonErrorVo() {
        // The empty query omits the required kind, so Spring's missing-parameter message comes
        // back as a 500.
        mapOf(
            "kind=web" to (409 to """{"code":409,"error":"CONFLICT","errorDescription":"web failure"}"""),
            "kind=plain" to (500 to """{"code":500,"error":"INTERNAL_SERVER_ERROR","errorDescription":"plain failure"}"""),
            "" to (500 to """{"code":500,"error":"INTERNAL_SERVER_ERROR","errorDescription":"Required request parameter 'kind' for method parameter type String is not present"}""")
        ).forEach { (query, expected) ->
            val response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/throw?$query")).build(), HttpResponse.BodyHandlers.ofString())
            // Status and body are compared as one pair, so the failure report shows both.
            assertEquals(expected, response.statusCode() to response.body())
            assertEquals("application/json", response.headers().firstValue("Content-Type").get())
        }
    }

    @Test
    fun servletServerRegistersByPathIndexThenQueryThenHeaderAndSendsToOneOrAll() {
        // The server gives this connection id a, not the query's x or the header's y.
        val byPath = connect("a", "/a?clientId=x", "y")
        val byQuery = connect("b", "?clientId=b", "y")
        val byHeader = connect("c", "", "c")
        // With no id anywhere, the server closes the connection at once.
        assertEquals("closed", connect("none", "").next())
        // the server registers a client just after the handshake returns; its own sends come before any echo,
        // so that no two threads write to one session at once
        val deadline = System.currentTimeMillis() + 5000
        while (listOf("a", "b", "c").any { AcpWebSocketServerServlet.getInstance(it) == null } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // true is expected because b is registered by now.
        assertTrue(AcpWebSocketServerServlet.sendMessageToClient("only b", "b"))
        AcpWebSocketServerServlet.sendMessageToClient("all")
        assertEquals(listOf("all", "only b", "all", "all"), listOf(byPath.next(), byQuery.next(), byQuery.next(), byHeader.next()))
        listOf(byPath, byQuery, byHeader).forEach { it.sendMessage("hi") }
        assertEquals(listOf("a:hi", "b:hi", "c:hi"), listOf(byPath.next(), byQuery.next(), byHeader.next()))
        // The binary echo returns the same bytes, so the decoded text is "binary:bin".
        byPath.sendMessage(ByteBuffer.wrap("bin".toByteArray()))
        assertEquals("binary:bin", byPath.next())
        listOf(byPath, byQuery, byHeader).forEach { it.close() }
    }

    @Test
    fun servletClientConnectsSendsReceivesAndCloses() {
        val client = connect("job4", "/job4")
        // connect registers the client under its id; close removes it again.
        assertSame(client, AcpWebSocketClient.getInstance("job4"))
        client.sendMessage("ping")
        assertEquals("job4:ping", client.next())
        client.close()
        assertEquals("closed", client.next())
        assertNull(AcpWebSocketClient.getInstance("job4"))
        assertThrows(WebSocketException::class.java) {
            // Nothing listens on port 1, so connect fails with a WebSocketException.
            ExampleWebSocketClient(logAdapter, "dead").connect(URI("ws://127.0.0.1:1/ws"))
        }
    }

    @Test
    fun redisLockIsNotReentrantAndTimesAreMilliseconds() {
        val lockId = "SPRING-BOOT:lock"
        assertTrue(distributedLock.getLock(lockId, 0, 5000, false))
        // A second attempt from the same thread fails, so the lock is not reentrant.
        assertFalse(distributedLock.getLock(lockId, 0, 5000, false))
        // Another thread waits 100 ms against a 5000 ms lease, and it fails.
        assertFalse(CompletableFuture.supplyAsync { distributedLock.getLock(lockId, 100, 5000, false) }.get(2, SECONDS))
        distributedLock.releaseLock(lockId)
        // After the release, another thread holds the lock with a 200 ms lease.
        assertTrue(CompletableFuture.supplyAsync { distributedLock.getLock(lockId, 0, 200, false) }.get(2, SECONDS))
        // This thread waits up to 2000 ms, and the 200 ms lease runs out within that wait; this
        // shows both times are in milliseconds.
        assertTrue(distributedLock.getLock(lockId, 2000, 5000, false))
        distributedLock.releaseLock(lockId)
    }

    @Test
    fun redisSerialNumberIncrementsExpiresOnceAndClears() {
        val key = "SPRING-BOOT:serial"
        // Clearing first makes the count start at 1 regardless of earlier runs.
        generateSerialNumber.clearSerialNumber(key)
        assertEquals(1, generateSerialNumber.getSerialNumber(key, 60000))
        assertEquals(2, generateSerialNumber.getSerialNumber(key, 600000))
        // The 600000 ms expiry on the second call did not replace the first call's 60000 ms, so
        // the expiry is set once.
        assertTrue(redissonClient.getAtomicLong(key).remainTimeToLive() in 1..60000)
        generateSerialNumber.clearSerialNumber(key)
        assertEquals(1, generateSerialNumber.getSerialNumber(key, 0))
        // With expire 0, no expiry is set; Redisson reports -1 for a key that has no time to live.
        assertEquals(-1, redissonClient.getAtomicLong(key).remainTimeToLive())
        generateSerialNumber.clearSerialNumber(key)
    }
}
