/*
 * Base reactive WebSocket handler that registers each connection in process-wide maps, routes
 * incoming frames to abstract callbacks and removes the registrations when the connection ends.
 * The entry path is initSession. It records client id and IP, registers the session by session id
 * and by client id, and builds a receive pipeline from doReceiveMessage. It also builds an
 * outbound Flux whose sink is stored so other code can push frames to that client. Subclasses
 * supply the session and sink lookups plus the open, close, error and message callbacks, and these
 * run at fixed points in that pipeline.
 */
package io.gitee.zhangbinhub.acp.boot.websocket.reactive

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.IpTools

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import org.springframework.core.io.buffer.DataBufferFactory
import org.springframework.web.reactive.socket.WebSocketHandler
import org.springframework.web.reactive.socket.WebSocketMessage
import org.springframework.web.reactive.socket.WebSocketSession

import reactor.core.publisher.Flux
import reactor.core.publisher.FluxSink
import reactor.core.publisher.Mono

@Suppress("unused")
abstract class AcpWebSocketReactiveHandler(@JvmField protected val logAdapter: LogAdapter) :
    WebSocketHandler {
    /**
     * 初始化session
     *
     * @param clientId 客户端标识
     * @param acpWebSocketReactiveSession 客户端session
     * @return Mono<Void>
     */
    protected fun initSession(
        clientId: String,
        acpWebSocketReactiveSession: AcpWebSocketReactiveSession,
    ): Mono<Void> {
        acpWebSocketReactiveSession.clientId = clientId
        acpWebSocketReactiveSession.clientIp = IpTools.getRemoteIP(acpWebSocketReactiveSession.session)
        // Registration has to happen before frames arrive, because doReceiveMessage resolves the
        // session through getSession with a non-null assertion, and a lookup that returns null
        // would throw there.
        acpWebSocketSessionMapForSessionId[acpWebSocketReactiveSession.session.id] =
            acpWebSocketReactiveSession
        // A second connection with the same clientId replaces the earlier entry here, while the
        // earlier one stays in the session-id map until it closes.
        acpWebSocketSessionMapForClientId[clientId] = acpWebSocketReactiveSession
        val input: Mono<Void> = doReceiveMessage(acpWebSocketReactiveSession.session)
        // The Flux.create lambda runs only when send subscribes, so the sink is stored and
        // sessionOpen is called only after the returned Mono is subscribed, never during
        // initSession itself.
        val output: Mono<Void> = acpWebSocketReactiveSession.session.send(
            Flux.create { fluxSink: FluxSink<WebSocketMessage> ->
                acpWebSocketSinkMap[acpWebSocketReactiveSession.session.id] = fluxSink
                acpWebSocketReactiveSession.outFluxSink = fluxSink
                // sessionOpen runs after outFluxSink is set, so an open callback can already send
                // through the session.
                sessionOpen(acpWebSocketReactiveSession)
            }
        )
        // The merged stream ends when both inbound and outbound finish, and doFinally fires on
        // completion, error or cancellation alike.
        return Flux.merge(input, output)
            .doFinally {
                getSessionById(acpWebSocketReactiveSession.session.id)?.let { session ->
                    acpWebSocketSinkMap.remove(session.session.id)
                    acpWebSocketSessionMapForSessionId.remove(session.session.id)
                    // remove(key, value) evicts the client-id entry only if it still points at
                    // this session, so closing a superseded connection leaves the newer one
                    // registered.
                    acpWebSocketSessionMapForClientId.remove(clientId, session)
                    sessionClose(session)
                }
            }.then()
    }

    /**
     * 接收消息
     *
     * @param session WebSocket session
     */
    protected fun doReceiveMessage(session: WebSocketSession): Mono<Void> {
        return session.receive()
            .doOnNext { message ->
                when (message.type) {
                    WebSocketMessage.Type.BINARY -> {
                        // Copies the readable bytes into an array of exactly that size, so a
                        // 5-byte frame becomes a ByteBuffer with position 0 and limit 5.
                        val bs = ByteArray(message.payload.readableByteCount())
                        message.payload.read(bs)
                        receiveMessage(
                            getSession(session)!!,
                            ByteBuffer.wrap(bs)
                        )
                    }

                    WebSocketMessage.Type.TEXT -> {
                        receiveMessage(
                            getSession(session)!!,
                            message.payloadAsText
                        )
                    }

                    WebSocketMessage.Type.PING -> {
                        // Answers a ping with an empty-payload pong pushed through the stored
                        // outbound sink, which must already exist or the non-null assertion
                        // throws.
                        getSink(session)!!.next(session.pongMessage { factory: DataBufferFactory ->
                            factory.wrap(
                                ByteArray(0)
                            )
                        })
                    }

                    // Pongs are only logged and never reach the message callbacks.
                    WebSocketMessage.Type.PONG -> logAdapter.debug("WebSocket server receive pong message")
                }
            }.doOnError { throwable ->
                sessionError(
                    getSession(session), throwable
                )
            }.then()
    }

    /**
     * 获取session
     *
     * @param session WebSocket session
     */
    abstract fun getSession(session: WebSocketSession): AcpWebSocketReactiveSession?

    /**
     * 获取sink
     *
     * @param session WebSocket session
     */
    abstract fun getSink(session: WebSocketSession): FluxSink<WebSocketMessage>?

    /**
     * session打开
     *
     * @param session WebSocket session
     */
    abstract fun sessionOpen(session: AcpWebSocketReactiveSession)

    /**
     * session关闭
     *
     * @param session WebSocket session
     */
    abstract fun sessionClose(session: AcpWebSocketReactiveSession)

    /**
     * session 错误
     *
     * @param session   WebSocket session
     * @param throwable 错误
     */
    abstract fun sessionError(session: AcpWebSocketReactiveSession?, throwable: Throwable?)

    /**
     * 消息接收
     *
     * @param session WebSocket session
     * @param message 消息
     */
    abstract fun receiveMessage(session: AcpWebSocketReactiveSession, message: ByteBuffer)

    /**
     * 消息接收
     *
     * @param session WebSocket session
     * @param message 消息
     */
    abstract fun receiveMessage(session: AcpWebSocketReactiveSession, message: String)

    /**
     * The maps live in the companion, so every handler subclass and instance shares one registry.
     */
    companion object {
        /**
         * sink 列表
         */
        val acpWebSocketSinkMap: ConcurrentHashMap<String, FluxSink<WebSocketMessage>> = ConcurrentHashMap()

        /**
         * session 列表
         */
        val acpWebSocketSessionMapForSessionId: ConcurrentHashMap<String, AcpWebSocketReactiveSession> =
            ConcurrentHashMap()
        // Holds at most one session per client id, and getSessionList reads from this map, so
        // connections replaced by a later one with the same id are not listed.
        val acpWebSocketSessionMapForClientId: ConcurrentHashMap<String, AcpWebSocketReactiveSession> =
            ConcurrentHashMap()

        /**
         * 根据sessionId获取session
         *
         * @param sessionId WebSocket session id
         * @return AcpWebSocketReactiveSession
         */
        @JvmStatic
        fun getSessionById(sessionId: String): AcpWebSocketReactiveSession? =
            acpWebSocketSessionMapForSessionId[sessionId]

        /**
         * 根据sessionId获取sink
         *
         * @param sessionId WebSocket session id
         * @return FluxSink
         */
        @JvmStatic
        fun getSinkBySessionId(sessionId: String): FluxSink<WebSocketMessage>? =
            acpWebSocketSinkMap[sessionId]

        /**
         * 根据客户端id获取session
         *
         * @param clientId 客户端id
         * @return AcpWebSocketReactiveSession
         */
        @JvmStatic
        fun getSession(clientId: String): AcpWebSocketReactiveSession? =
            acpWebSocketSessionMapForClientId[clientId]

        /**
         * 获取客户端session列表
         *
         * @return AcpWebSocketReactiveSession list
         */
        @JvmStatic
        fun getSessionList(): List<AcpWebSocketReactiveSession> =
            acpWebSocketSessionMapForClientId.map { entry -> entry.value }
    }
}
