/*
 * Reactive WebSocket endpoint that identifies each connection by a client id and registers it in a
 * shared static map, so messages can go to one client or all. handle resolves the id and closes
 * the session when none is found. Otherwise it joins the inbound stream with an outbound Flux
 * whose sink is kept for sending. The map entry lasts until both streams end.
 */
package io.gitee.zhangbinhub.acp.boot.websocket.reactive

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.HttpTools
import io.gitee.zhangbinhub.acp.boot.tools.IpTools
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.reactive.socket.WebSocketSession
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * clientIdIndex picks a path segment as the id. clientIdKey names both the query parameter and the
 * header tried after it.
 */
abstract class AcpWebSocketServerReactive @JvmOverloads constructor(
    logAdapter: LogAdapter,
    private val clientIdKey: String? = null,
    private val clientIdIndex: Int? = null
) : AcpWebSocketHandlerReactive(logAdapter) {

    @JvmField
    protected var clientId: String? = null

    @JvmField
    protected var clientIp: String? = null

    @JvmField
    protected var queryMap: MultiValueMap<String, String> = LinkedMultiValueMap()

    /**
     * get websocket uri path
     *
     * @return uri
     */
    abstract fun getPath(): String

    override fun handle(session: WebSocketSession): Mono<Void> {

        this.session = session
        queryMap = HttpTools.getQueryMap(session.handshakeInfo.uri)

        // The lookup order is path variable, then first query value, then first header value. Each
        // step runs only while clientId is still null.
        if (clientIdIndex != null && clientId == null) {
            clientId = HttpTools.getPathVariable(session.handshakeInfo.uri, clientIdIndex)
        }
        if (clientIdKey != null) {
            if (clientId == null) {
                clientId = queryMap.getFirst(clientIdKey)
            }
            if (clientId == null) {
                clientId = session.handshakeInfo.headers[clientIdKey]?.first()
            }
        }
        // With no id the session is closed and sessionClose is called, but the instance is never
        // registered and sessionOpen never runs.
        return if (clientId == null) {
            logAdapter.error("websocket client id is null")
            session.close().also { sessionClose(session) }
        } else {
            // save the instance to memory
            acpWebSocketInstanceMap[clientId!!] = this

            this.clientIp = IpTools.getRemoteIP(session)

            val input: Mono<Void> = doReceiveMessage(session)

            val output = session.send(
                Flux.create { outFluxSink ->
                    this.outFluxSink = outFluxSink
                    // Runs when send subscribes to this Flux, after the sink is stored, so the
                    // subclass can already send from inside sessionOpen.
                    sessionOpen(session)
                }
            )

            // doFinally runs on completion, error or cancellation. The two-argument remove drops
            // the entry only if it still maps to this instance. For example, if client a
            // reconnects, the new instance overwrites key a and the old connection's cleanup
            // leaves it in place.
            Flux.merge(input, output).doFinally {
                // remove the instance from memory
                acpWebSocketInstanceMap.remove(clientId!!, this)
                sessionClose(session)
            }.then()
        }
    }

    @Suppress("unused")
    companion object {

        private val log: LogAdapter = BootLogAdapter()

        /**
         * Keyed by client id, so a later connection with the same id replaces the earlier one.
         */
        private val acpWebSocketInstanceMap = ConcurrentHashMap<String, AcpWebSocketServerReactive>()

        @JvmStatic
        fun getInstance(clientId: String): AcpWebSocketServerReactive? {
            return acpWebSocketInstanceMap[clientId]
        }

        @JvmStatic
        fun getInstanceList(): List<AcpWebSocketServerReactive> {
            val list = acpWebSocketInstanceMap.map { v -> v.value }
            if (list.isEmpty()) {
                log.warn("WebSocket does not have any clients!")
            }
            return list
        }

        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer, clientId: String) {
            // sendMessage returns Unit, so the error is logged only when no instance is registered
            // for the id.
            getInstance(clientId)?.sendMessage(message) ?: log.error("WebSocket client[$clientId] is not found!")
        }

        @JvmStatic
        fun sendMessageToClient(message: String, clientId: String) {
            getInstance(clientId)?.sendMessage(message) ?: log.error("WebSocket client[$clientId] is not found!")
        }

        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer) {
            // Broadcasts to every registered instance, and each one skips itself if its own
            // session is closed.
            this.getInstanceList().forEach { ins -> ins.sendMessage(message) }
        }

        @JvmStatic
        fun sendMessageToClient(message: String) {
            this.getInstanceList().forEach { ins -> ins.sendMessage(message) }
        }
    }

}
