/*
 * Base reactive WebSocket handler with one session and one outbound sink per instance. A subclass
 * must set session and outFluxSink before sending. sendMessage then checks the session and emits
 * through the sink. doReceiveMessage routes inbound frames to the abstract callbacks, answers
 * pings and reports stream errors to sessionError.
 */
package io.gitee.zhangbinhub.acp.boot.websocket.reactive

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import java.nio.ByteBuffer
import org.springframework.core.io.buffer.DataBufferFactory
import org.springframework.web.reactive.socket.WebSocketHandler
import org.springframework.web.reactive.socket.WebSocketMessage
import org.springframework.web.reactive.socket.WebSocketSession
import reactor.core.publisher.FluxSink
import reactor.core.publisher.Mono

/**
 *
 * webSocket 基础处理类
 */
abstract class AcpWebSocketHandlerReactive(@JvmField protected val logAdapter: LogAdapter) : WebSocketHandler {

    /**
     * Null until a subclass assigns it, and while null every send logs an error and does nothing.
     */
    @JvmField
    protected var session: WebSocketSession? = null

    /**
     * Sink of the outbound Flux given to session.send, so emitting into it queues a frame on the
     * connection.
     */
    @JvmField
    protected var outFluxSink: FluxSink<WebSocketMessage>? = null

    /**
     * Needs outFluxSink to be assigned, or the non-null assertion throws NullPointerException.
     */
    private fun doSendMessage(message: WebSocketMessage): FluxSink<WebSocketMessage> {
        return outFluxSink!!.next(message)
    }

    @Suppress("unused")
    fun sendMessage(message: ByteBuffer) {
        if (this.beforeSendMessage()) {
            doSendMessage(session!!.binaryMessage { factory: DataBufferFactory ->
                factory.wrap(message)
            })
        }
    }

    fun sendMessage(message: String) {
        if (this.beforeSendMessage()) {
            doSendMessage(session!!.textMessage(message))
        }
    }

    /**
     * Both send overloads call this first, so a send on a missing or closed session is logged and
     * dropped instead of thrown.
     */
    private fun beforeSendMessage(): Boolean {
        return if (this.session == null || !this.session!!.isOpen) {
            logAdapter.error("WebSocket session is null or closed!")
            false
        } else {
            true
        }
    }

    /**
     * A frame type other than the four handled ones throws inside doOnNext. That fails the stream,
     * so it reaches sessionError like any other inbound error.
     */
    protected fun doReceiveMessage(session: WebSocketSession): Mono<Void> {
        return session.receive()
                .doOnNext { message ->
                    when (message.type) {
                        WebSocketMessage.Type.BINARY -> {
                            // Copies every readable payload byte into a new array, so the
                            // ByteBuffer handed on is a heap buffer of exactly the frame's size.
                            val bytes = ByteArray(message.payload.readableByteCount())
                            message.payload.read(bytes)
                            this.receiveMessage(session, ByteBuffer.wrap(bytes))
                        }

                        WebSocketMessage.Type.TEXT -> {
                            this.receiveMessage(session, message.payloadAsText)
                        }

                        // Each ping is answered with an empty-payload pong through the outbound
                        // sink, so it needs outFluxSink to be set already.
                        WebSocketMessage.Type.PING -> {
                            doSendMessage(session.pongMessage { factory: DataBufferFactory ->
                                factory.wrap(
                                    ByteArray(0)
                                )
                            })
                        }

                        WebSocketMessage.Type.PONG -> {
                            logAdapter.debug("WebSocket server receive pong message")
                        }

                        else -> throw IllegalStateException("Unexpected WebSocket message type: ${message.type}")
                    }
                }
                .doOnError { throwable: Throwable? -> this.sessionError(session, throwable) }
                .then()
    }

    abstract fun sessionOpen(session: WebSocketSession)

    abstract fun sessionClose(session: WebSocketSession)

    abstract fun sessionError(session: WebSocketSession?, throwable: Throwable?)

    abstract fun receiveMessage(session: WebSocketSession, message: ByteBuffer)

    abstract fun receiveMessage(session: WebSocketSession, message: String)

}
