package io.gitee.zhangbinhub.acp.boot.websocket.reactive

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import java.nio.ByteBuffer
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.reactive.socket.WebSocketMessage
import org.springframework.web.reactive.socket.WebSocketSession
import reactor.core.publisher.FluxSink

/**
 * One client's connection to an [AcpWebSocketReactiveServerHandler]: its session, identity and outbound sink.
 *
 * @param logAdapter 日志适配器
 * @param session    WebSocket session
 */
class AcpWebSocketReactiveSession(private val logAdapter: LogAdapter, val session: WebSocketSession) {

    /**
     * 客户端 id 即身份标识
     */
    var clientId: String? = null

    /**
     * 客户端 ip
     */
    var clientIp: String? = null

    /**
     * 远程参数
     */
    var queryMap: MultiValueMap<String, String> = LinkedMultiValueMap()

    /**
     * 发送消息的 sink，连接建立后设置
     */
    var outFluxSink: FluxSink<WebSocketMessage>? = null

    /**
     * 关闭当前 WebSocket 连接会话
     */
    fun close() {
        session.close().subscribe()
    }

    fun sendMessage(message: String) {
        doSendMessage(session.textMessage(message))
    }

    fun sendMessage(message: ByteBuffer) {
        doSendMessage(session.binaryMessage { it.wrap(message) })
    }

    private fun doSendMessage(message: WebSocketMessage) {
        if (!session.isOpen || outFluxSink == null) {
            logAdapter.error("WebSocket session is null or closed!")
        } else {
            outFluxSink!!.next(message)
        }
    }
}
