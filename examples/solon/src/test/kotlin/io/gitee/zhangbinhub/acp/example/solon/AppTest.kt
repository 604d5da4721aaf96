/*
 * Starts the example application once, on a free port, with exampleJob at a 100 ms fixed rate.
 * Every test drives that same running application over HTTP, WebSocket, scheduling and the
 * Redis-backed beans, so they share its state. waitFor polls for conditions that arrive
 * asynchronously. After the last test, the application is stopped and no scheduled job may remain.
 */
package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.exceptions.WebSocketException
import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.websocket.AcpWebSocketClient
import io.gitee.zhangbinhub.acp.boot.websocket.AcpWebSocketServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.noear.solon.Solon
import org.noear.solon.aot.RuntimeNativeMetadata
import org.noear.solon.aot.RuntimeNativeRegistrar
import org.noear.solon.net.http.HttpUtils
import org.noear.solon.scheduling.simple.JobManager
import java.net.ServerSocket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class AppTest {
    companion object {
        /**
         * Binding port 0 yields a free port, and the socket closes before the application takes
         * that port.
         */
        private val port = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @BeforeAll
        fun start() = App.main(arrayOf("--server.port=$port", "--acp.schedule.exampleJob.fixedRate=100"))

        @JvmStatic
        @AfterAll
        fun stop() {
            Solon.stopBlock(false, 0)
            // Stopping the application must also remove every job from JobManager.
            assertTrue(JobManager.getInstance().jobGetAll().isEmpty())
        }
    }

    private inline fun <reified T> bean(): T = Solon.context().getBean(T::class.java)

    /**
     * Polls up to 50 times, 100 ms apart, about 5 seconds in all, then asserts once more so that a
     * timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(50) { if (condition()) return else Thread.sleep(100) }
        assertTrue(condition())
    }

    /**
     * nameValues must come as name, value pairs; an odd count leaves a one-element chunk, and
     * it[1] then throws.
     */
    private fun get(path: String, vararg nameValues: String) = HttpUtils.http("http://127.0.0.1:$port$path")
        .apply { nameValues.toList().chunked(2).forEach { header(it[0], it[1]) } }.exec("GET")

    @Test
    fun logAdapterBean() {
        assertTrue(bean<LogAdapter>() is BootLogAdapter)
    }

    @Test
    fun globalFilter() {
        // The global filter is expected to store the caller's address in the CLIENT_IP attribute
        // that /example/ip returns.
        assertTrue(get("/example/ip").bodyAsString().contains("\"clientIp\":\"127.0.0.1\""))
        get("/example/error?handled=true").let {
            assertEquals(400, it.code())
            // ExampleExceptionHandler answers with this exact JSON shape: code, status name and
            // the exception's message.
            assertEquals("""{"code":400,"error":"BAD_REQUEST","errorDescription":"bad argument"}""", it.bodyAsString())
        }
        get("/example/error?handled=false").let {
            // No handler identifies IllegalStateException, so the answer is 500, still carrying
            // the message.
            assertEquals(500, it.code())
            assertTrue(it.bodyAsString().contains("\"errorDescription\":\"unexpected\""))
        }
    }

    @Test
    fun scheduledJob() {
        val job = bean<ExampleJob>()
        val runs = job.runs.get()
        // Three more runs from the baseline show the job is scheduled.
        waitFor { job.runs.get() >= runs + 3 }
        Solon.cfg().put("acp.schedule.exampleJob.enable", "false")
        // enable=false is set before auto-restart, so the restart sees the job disabled.
        Solon.cfg().put("acp.schedule.auto-restart", "true")
        val stopped = job.runs.get()
        // 500 ms at a 100 ms rate would give about five runs, so an unchanged count shows the job
        // stopped.
        Thread.sleep(500)
        assertEquals(stopped, job.runs.get())
        // auto-restart is still true, so re-enabling alone brings the job back.
        Solon.cfg().put("acp.schedule.exampleJob.enable", "true")
        waitFor { job.runs.get() >= stopped + 3 }
    }

    @Test
    fun webSocketServerAndClient() {
        val client = bean<ExampleWebSocketClient>()
        val url = "ws://127.0.0.1:$port/ws"
        val a = client.open("SOLON-BOOT-a", URI("$url?clientId=SOLON-BOOT-a"))
        client.open("SOLON-BOOT-b", URI("$url?clientId=SOLON-BOOT-b"))
        // Opened without a clientId; the test expects this connection to be dropped, as the wait
        // below shows.
        client.open("SOLON-BOOT-none", URI(url))
        waitFor { AcpWebSocketServer.getInstance("SOLON-BOOT-b") != null }
        // Returns true because a server session with that id exists.
        assertTrue(AcpWebSocketServer.sendMessageToClient("one", "SOLON-BOOT-a"))
        // Without an id, the message goes to every connected client, so both a and b receive
        // "all".
        AcpWebSocketServer.sendMessageToClient("all")
        a.sendMessage("text")
        a.sendMessage(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
        // Entries are the client id plus the text; the "echo:" ones come from
        // ExampleWebSocketServer, and "3 bytes" from the binary message.
        waitFor { client.received.containsAll(listOf("SOLON-BOOT-a:one", "SOLON-BOOT-b:all", "SOLON-BOOT-a:all", "SOLON-BOOT-a:echo:text", "SOLON-BOOT-a:echo:3 bytes")) }
        // The targeted message must reach a alone.
        assertFalse(client.received.contains("SOLON-BOOT-b:one"))
        waitFor { AcpWebSocketClient.getInstance("SOLON-BOOT-none") == null }
        client.close("SOLON-BOOT-a")
        waitFor { AcpWebSocketClient.getInstance("SOLON-BOOT-a") == null && AcpWebSocketServer.getInstance("SOLON-BOOT-a") == null }
        // Nothing listens on port 1, so open must throw instead of returning a handle.
        assertThrows<WebSocketException> { client.open("SOLON-BOOT-dead", URI("ws://127.0.0.1:1/ws")) }
        // a reconnect with the same id: the old connection's close leaves the new one reachable
        client.open("SOLON-BOOT-r1", URI("$url?clientId=SOLON-BOOT-r"))
        // Two client handles share the server-side id SOLON-BOOT-r; r2 is the newer connection.
        client.open("SOLON-BOOT-r2", URI("$url?clientId=SOLON-BOOT-r")).sendMessage("text")
        waitFor { client.received.contains("SOLON-BOOT-r2:echo:text") }
        client.close("SOLON-BOOT-r1")
        waitFor { AcpWebSocketClient.getInstance("SOLON-BOOT-r1") == null }
        // Gives the server time to process r1's close before the send below.
        Thread.sleep(300)
        // The server must still reach SOLON-BOOT-r through r2 after r1's connection closed.
        assertTrue(AcpWebSocketServer.sendMessageToClient("still", "SOLON-BOOT-r"))
    }

    @Test
    fun remoteIpAndServerPort() {
        assertTrue(get("/example/ip").bodyAsString().contains("\"remoteIp\":\"127.0.0.1\",\"serverPort\":$port"))
        // An "unknown" X-Forwarded-For is passed over, and Proxy-Client-IP wins over
        // WL-Proxy-Client-IP: 10.0.0.3.
        val proxied = get("/example/ip", "X-Forwarded-For", "unknown", "Proxy-Client-IP", "10.0.0.3", "WL-Proxy-Client-IP", "10.0.0.4")
        assertTrue(proxied.bodyAsString().contains("\"remoteIp\":\"10.0.0.3\""))
        // The first address of the X-Forwarded-For list wins over Citrix-Client-IP: 10.0.0.1.
        val forwarded = get("/example/ip", "X-Forwarded-For", "10.0.0.1, 10.0.0.9", "Citrix-Client-IP", "10.0.0.2")
        assertTrue(forwarded.bodyAsString().contains("\"remoteIp\":\"10.0.0.1\""))
    }

    @Test
    fun runtimeHints() {
        val metadata = RuntimeNativeMetadata()
        // Runs every registrar in the context into one metadata object, then checks for the XML
        // and properties resource patterns.
        Solon.context().getBeansOfType(RuntimeNativeRegistrar::class.java).forEach { it.register(Solon.context(), metadata) }
        assertTrue(metadata.includes.map { it.pattern }.containsAll(listOf("*.xml", "*.properties")))
    }

    @Test
    fun redisLockAndSerialNumber() {
        val serialNumber = bean<GenerateSerialNumber>()
        // Clearing first makes the count start at 1 whatever earlier runs left in Redis.
        serialNumber.clearSerialNumber("SOLON-BOOT-serial")
        // Two calls on one key count 1, then 2.
        assertEquals(listOf(1L, 2L), List(2) { serialNumber.getSerialNumber("SOLON-BOOT-serial", 60000) })
        serialNumber.clearSerialNumber("SOLON-BOOT-serial")
        assertEquals(1L, serialNumber.getSerialNumber("SOLON-BOOT-serial", 60000))
        val lock = bean<DistributedLock>()
        val otherThread = Executors.newSingleThreadExecutor()
        assertTrue(lock.getLock("SOLON-BOOT-lock", 0, 10000, false))
        // Non-reentrant, so the holding thread's second attempt fails.
        assertFalse(lock.getLock("SOLON-BOOT-lock", 0, 10000, false))
        // Another thread fails even with reentrant true while the lock is held.
        assertFalse(otherThread.submit<Boolean> { lock.getLock("SOLON-BOOT-lock", 0, 10000, true) }.get())
        lock.releaseLock("SOLON-BOOT-lock")
        assertTrue(otherThread.submit<Boolean> { lock.getLock("SOLON-BOOT-lock", 0, 10000, true) }.get())
        // Released on otherThread, the thread that now holds the lock.
        otherThread.submit { lock.releaseLock("SOLON-BOOT-lock") }.get()
        otherThread.shutdown()
    }
}
