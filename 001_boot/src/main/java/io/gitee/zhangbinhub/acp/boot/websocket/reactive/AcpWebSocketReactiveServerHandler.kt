/*
 * Server-side handler that takes a client id from the handshake, rejects connections without one,
 * and otherwise hands the connection to initSession. Session and sink lookups resolve by the
 * WebSocket session id in the shared registry. The companion send helpers resolve a client id to
 * its registered session and send to one client or to every client in the registry.
 */
package io.gitee.zhangbinhub.acp.boot.websocket.reactive

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.HttpTools

import java.nio.ByteBuffer

import org.springframework.web.reactive.socket.WebSocketMessage
import org.springframework.web.reactive.socket.WebSocketSession

import reactor.core.publisher.FluxSink
import reactor.core.publisher.Mono

abstract class AcpWebSocketReactiveServerHandler @JvmOverloads constructor(
    logAdapter: LogAdapter,
    private val clientIdKey: String? = null,
    private val clientIdIndex: Int? = null,
) : AcpWebSocketReactiveHandler(logAdapter) {
    abstract val path: String

    override fun getSession(session: WebSocketSession): AcpWebSocketReactiveSession? =
        getSessionById(session.id)

    override fun getSink(session: WebSocketSession): FluxSink<WebSocketMessage>? =
        getSinkBySessionId(session.id)

    /**
     * The String argument resolves to the companion lookup by client id, and nothing happens when
     * no session is registered under that id.
     */
    fun close(clientId: String) {
        getSession(clientId)?.close()
    }

    override fun handle(session: WebSocketSession): Mono<Void> {
        val acpWebSocketReactiveSession = AcpWebSocketReactiveSession(logAdapter, session)
        acpWebSocketReactiveSession.queryMap = HttpTools.getQueryMap(session.handshakeInfo.uri)
        // The id is filled only while it is still null, giving the order path variable at
        // clientIdIndex, then the query parameter clientIdKey, then the first header value for
        // clientIdKey.
        if (clientIdIndex != null && acpWebSocketReactiveSession.clientId == null) {
            acpWebSocketReactiveSession.clientId = HttpTools.getPathVariable(session.handshakeInfo.uri, clientIdIndex)
        }
        if (clientIdKey != null) {
            if (acpWebSocketReactiveSession.clientId == null) {
                // If the query and the headers both carry clientIdKey, the query value wins
                // because the header is read only while clientId is still null.
                acpWebSocketReactiveSession.clientId = acpWebSocketReactiveSession.queryMap.getFirst(clientIdKey)
            }
            if (acpWebSocketReactiveSession.clientId == null) {
                acpWebSocketReactiveSession.clientId =
                    session.handshakeInfo.headers[clientIdKey]?.first()
            }
        }
        val clientId = acpWebSocketReactiveSession.clientId
        return if (clientId == null) {
            logAdapter.error("websocket client id is null")
            // A rejected connection was never registered, so only sessionClose is called, and it
            // runs when the close Mono is built, before the close actually completes.
            session.close().also { sessionClose(acpWebSocketReactiveSession) }
        } else {
            initSession(clientId, acpWebSocketReactiveSession)
        }
    }

    companion object {
        /**
         * Kept separately because the static send helpers have no instance logAdapter to use.
         */
        private val log: LogAdapter = BootLogAdapter()

        /**
         * 发送消息给客户端
         *
         * @param message  消息内容
         * @param clientId 客户端标识
         */
        @JvmStatic
        fun sendMessageToClient(message: String, clientId: String) {
            // Only the latest connection registered under this client id receives the message.
            val acpWebSocketReactiveSession = getSession(clientId)
            if (acpWebSocketReactiveSession != null) {
                acpWebSocketReactiveSession.sendMessage(message)
            } else {
                // An unknown client id is only logged, and the caller gets no exception.
                log.error("WebSocket client[$clientId] is not found!")
            }
        }

        /**
         * 发送消息给客户端
         *
         * @param message  消息内容
         * @param clientId 客户端标识
         */
        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer, clientId: String) {
            val acpWebSocketReactiveSession = getSession(clientId)
            if (acpWebSocketReactiveSession != null) {
                acpWebSocketReactiveSession.sendMessage(message)
            } else {
                log.error("WebSocket client[$clientId] is not found!")
            }
        }

        /**
         * 发送消息给所有客户端
         *
         * @param message 消息内容
         */
        @JvmStatic
        fun sendMessageToClient(message: String) {
            // Broadcasts over the list built by getSessionList, so a client that registers during
            // the loop is not included.
            getSessionList().forEach { it.sendMessage(message) }
        }

        /**
         * 发送消息给所有客户端
         *
         * @param message 消息内容
         */
        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer) {
            // Binary counterpart of the broadcast above, with the same registry-snapshot
            // behaviour.
            getSessionList().forEach { it.sendMessage(message) }
        }
    }
}
