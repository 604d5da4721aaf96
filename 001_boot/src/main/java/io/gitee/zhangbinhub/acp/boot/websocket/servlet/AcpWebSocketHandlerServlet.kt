package io.gitee.zhangbinhub.acp.boot.websocket.servlet

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import java.nio.ByteBuffer
import org.springframework.web.socket.BinaryMessage
import org.springframework.web.socket.CloseStatus
import org.springframework.web.socket.PingMessage
import org.springframework.web.socket.PongMessage
import org.springframework.web.socket.TextMessage
import org.springframework.web.socket.WebSocketHandler
import org.springframework.web.socket.WebSocketMessage
import org.springframework.web.socket.WebSocketSession

/**
 * WebSocket 处理器的抽象类
 *
 * @param logAdapter 日志适配器
 */
@Suppress("PropertyName")
abstract class AcpWebSocketHandlerServlet(@JvmField protected val logAdapter: LogAdapter) : WebSocketHandler {

    @JvmField
    var session: WebSocketSession? = null

    private fun doSendMessage(message: WebSocketMessage<*>) {
        session!!.sendMessage(message)
    }

    /**
     * 发送文本消息，WebSocket 客户端或服务器端都可以发送
     *
     * WebSocket 客户端是向服务器发送文本消息
     *
     * WebSocket 服务器端是向当前连接的客户端发送文本消息
     *
     * @param message 要发送的内容
     * @return 发送结果
     */
    fun sendMessage(message: String): Boolean {
        return beforeSendMessage() && try {
            doSendMessage(TextMessage(message))
            true
        } catch (e: Exception) {
            logAdapter.error(e.message, e)
            false
        }
    }

    /**
     * 发送二进制消息，WebSocket 客户端或服务器端都可以发送
     *
     * WebSocket 客户端是向服务器发送二进制消息
     *
     * WebSocket 服务器端是向当前连接的客户端发送二进制消息
     *
     * @param message 要发送的内容
     * @return 发送结果
     */
    fun sendMessage(message: ByteBuffer): Boolean {
        return beforeSendMessage() && try {
            doSendMessage(BinaryMessage(message))
            true
        } catch (e: Exception) {
            logAdapter.error(e.message, e)
            false
        }
    }

    /**
     * 检查 session 是否有效
     *
     * @return session 是否有效
     */
    private fun beforeSendMessage(): Boolean {
        return if (session != null && session!!.isOpen) {
            true
        } else {
            logAdapter.error("WebSocket session is null or closed!")
            false
        }
    }

    /**
     * 接收消息的方法，包括文本消息、二进制消息、Ping 和 Pong 消息。如果消息类型不在上述范围内，则会抛出 IllegalStateException 异常。
     *
     * @param session 当前 session
     * @param message WebSocket 消息
     */
    @Throws(IllegalStateException::class)
    override fun handleMessage(session: WebSocketSession, message: WebSocketMessage<*>) {
        when (message) {
            is TextMessage -> {
                receiveMessage(session, message.payload)
            }

            is BinaryMessage -> {
                receiveMessage(session, message.payload)
            }

            is PingMessage -> {
                session.sendMessage(PongMessage())
            }

            is PongMessage -> {
                logAdapter.debug("WebSocket server receive pong message")
            }

            else -> {
                throw IllegalStateException("Unexpected WebSocket message type: $message")
            }
        }
    }

    /**
     * 在接收消息时发生错误时调用
     *
     * @param session   当前 session
     * @param exception 错误异常
     */
    override fun handleTransportError(session: WebSocketSession, exception: Throwable) {
        sessionError(session, exception)
    }

    override fun supportsPartialMessages(): Boolean {
        return false
    }

    /**
     * WebSocket 开启后的自定义方法
     *
     * @param session 当前 session
     */
    abstract fun sessionOpen(session: WebSocketSession)

    /**
     * WebSocket 关闭后的自定义方法
     *
     * @param session     当前 session
     * @param closeStatus 关闭状态
     */
    abstract fun sessionClose(session: WebSocketSession?, closeStatus: CloseStatus)

    /**
     * 错误后的自定义方法
     *
     * @param session   当前 session
     * @param throwable 错误
     */
    abstract fun sessionError(session: WebSocketSession?, throwable: Throwable?)

    /**
     * 接收字符串的自定义方法
     *
     * @param session 当前 session
     * @param message 接收到的字符串
     */
    abstract fun receiveMessage(session: WebSocketSession, message: String)

    /**
     * 接收二进制的自定义方法
     *
     * @param session 当前 session
     * @param message 接收到的二进制
     */
    abstract fun receiveMessage(session: WebSocketSession, message: ByteBuffer)
}
