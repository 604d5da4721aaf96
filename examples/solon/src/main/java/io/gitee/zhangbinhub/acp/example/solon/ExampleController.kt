package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.tools.IpTools
import io.gitee.zhangbinhub.acp.boot.tools.ServerTools
import io.gitee.zhangbinhub.acp.boot.websocket.AcpWebSocketServer
import org.noear.solon.Solon
import org.noear.solon.annotation.Controller
import org.noear.solon.annotation.Inject
import org.noear.solon.annotation.Mapping
import org.noear.solon.core.handle.Context
import java.net.URI

@Controller
@Mapping("/example")
class ExampleController {
    @Inject
    private lateinit var exampleWebSocketClient: ExampleWebSocketClient

    @Inject
    private lateinit var generateSerialNumber: GenerateSerialNumber

    @Inject
    private lateinit var distributedLock: DistributedLock

    /**
     * Throws IllegalArgumentException (answered by ExampleExceptionHandler) or, with handled=false,
     * IllegalStateException (no handler: 500).
     */
    @Mapping("/error")
    fun error(ctx: Context): String =
        if (ctx.param("handled") != "false") throw IllegalArgumentException("bad argument") else throw IllegalStateException("unexpected")

    /**
     * Stands in for a config centre: sets acp.schedule.<key> as a pushed change would, e.g. exampleJob.enable
     * then auto-restart.
     */
    @Mapping("/schedule")
    fun schedule(ctx: Context): String {
        Solon.cfg().put("acp.schedule.${ctx.param("key")}", ctx.param("value"))
        return "ok"
    }

    @Mapping("/ip")
    fun ip(ctx: Context): Map<String, Any?> = mapOf(
        "clientIp" to ctx.attr<String>("CLIENT_IP"),
        "remoteIp" to IpTools.getRemoteIP(ctx),
        "serverPort" to ServerTools().serverPort
    )

    /**
     * Sends to one connected client, or to all when clientId is empty.
     */
    @Mapping("/ws/send")
    fun send(ctx: Context): String {
        val message = ctx.param("message")
        val clientId = ctx.param("clientId")
        if (clientId.isNullOrEmpty()) AcpWebSocketServer.sendMessageToClient(message)
        else AcpWebSocketServer.sendMessageToClient(message, clientId)
        return "sent"
    }

    /**
     * Opens the example client to this application's own /ws endpoint (or to url), sends one message, and closes.
     */
    @Mapping("/ws/client")
    fun client(ctx: Context): List<String> {
        val clientId = ctx.param("clientId")
        val url = ctx.paramOrDefault("url", "ws://127.0.0.1:${ServerTools().serverPort}/ws?clientId=$clientId")
        val handle = exampleWebSocketClient.open(clientId, URI(url))
        handle.sendMessage(ctx.param("message"))
        Thread.sleep(500)
        exampleWebSocketClient.close(clientId)
        return exampleWebSocketClient.received
    }

    @Mapping("/serial")
    fun serial(ctx: Context): Long = generateSerialNumber.getSerialNumber(ctx.param("key"), 60000)

    @Mapping("/lock")
    fun lock(ctx: Context): Boolean = distributedLock.getLock(ctx.param("id"), 0, 10000, false)
}
