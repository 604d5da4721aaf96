package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.exceptions.WebException
import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.tools.ServerTools
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketServerServlet
import java.net.URI
import java.util.concurrent.TimeUnit
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Endpoints that run each job by hand.
 */
@RestController
class ExampleController(
    private val logAdapter: LogAdapter,
    private val serverTools: ServerTools,
    private val distributedLock: DistributedLock,
    private val generateSerialNumber: GenerateSerialNumber
) {
    /**
     * kind=web: a WebException (409) that ExampleWebExceptionHandler answers; else 500; no kind: Spring MVC's own exception.
     */
    @GetMapping("/throw")
    fun throwError(@RequestParam kind: String): String =
        if (kind == "web") throw WebException(HttpStatus.CONFLICT, "web failure")
        else throw IllegalStateException("plain failure")

    /**
     * Sends to one WebSocket client, or to all without clientId.
     */
    @GetMapping("/ws/send")
    fun send(@RequestParam message: String, @RequestParam(required = false) clientId: String?) =
        if (clientId == null) AcpWebSocketServerServlet.sendMessageToClient(message).let { true }
        else AcpWebSocketServerServlet.sendMessageToClient(message, clientId)

    /**
     * Connects an AcpWebSocketClient to this application's own WebSocket server, sends, and answers with the reply.
     */
    @GetMapping("/ws/client")
    fun client(@RequestParam clientId: String, @RequestParam message: String): String? =
        ExampleWebSocketClient(logAdapter, clientId).run {
            connect(URI("ws://127.0.0.1:${serverTools.getServerPort()}/ws/servlet/$clientId"))
            sendMessage(message)
            received.poll(5, TimeUnit.SECONDS).also { close() }
        }

    /**
     * Takes the lock, tries it again from the same thread (not reentrant), and releases it when asked.
     */
    @GetMapping("/lock/{lockId}")
    fun lock(@PathVariable lockId: String, @RequestParam lease: Long, @RequestParam(defaultValue = "false") release: Boolean) =
        listOf(distributedLock.getLock(lockId, 0, lease, false), distributedLock.getLock(lockId, 0, lease, false))
            .also { if (release && it[0]) distributedLock.releaseLock(lockId) }

    @GetMapping("/serial/{key}")
    fun serial(@PathVariable key: String, @RequestParam expire: Long) = generateSerialNumber.getSerialNumber(key, expire)

    @DeleteMapping("/serial/{key}")
    fun clearSerial(@PathVariable key: String) = generateSerialNumber.clearSerialNumber(key)
}
