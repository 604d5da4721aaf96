/*
 * Connects to a WebSocket server through Spring's standard client and keeps one client per
 * clientId in a shared static map. connect first closes any session already registered under this
 * clientId. It then builds a client that, for wss URIs, uses a custom SSLContext, and blocks until
 * the handshake finishes or times out. A client enters the map in afterConnectionEstablished and
 * leaves it in afterConnectionClosed.
 */
package io.gitee.zhangbinhub.acp.boot.websocket.servlet

import io.gitee.zhangbinhub.acp.boot.exceptions.WebSocketException
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.SslTools
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import org.springframework.web.socket.CloseStatus
import org.springframework.web.socket.WebSocketHttpHeaders
import org.springframework.web.socket.WebSocketSession
import org.springframework.web.socket.client.standard.StandardWebSocketClient

/**
 * WebSocket 客户端
 *
 * @param logAdapter 日志适配器
 * @param clientId   当前WebSocket客户端的ID
 * @param sslType    wss 连接时使用的 SSLContext 协议
 */
abstract class AcpWebSocketClient @JvmOverloads constructor(
    logAdapter: LogAdapter, @JvmField val clientId: String,
    @JvmField val sslType: String = "SSL"
) : AcpWebSocketHandlerServlet(logAdapter) {

    /**
     * 连接 WebSocket 服务器
     *
     * @param uri      WebSocket 服务器地址
     * @param headers  握手请求头
     * @param timeOut  连接超时
     * @param timeUnit 时间单位
     */
    @JvmOverloads
    fun connect(
        uri: URI, headers: WebSocketHttpHeaders? = null,
        timeOut: Long = 10000,
        timeUnit: TimeUnit = TimeUnit.MILLISECONDS
    ) {
        try {
            // Closes the session of whichever client is registered under this clientId, which may
            // be a different instance, before opening a new one.
            close()
            StandardWebSocketClient().apply {
                sslContext =
                    if (uri.scheme == "wss") {
                        // The context uses the sslType protocol and is initialised with no key
                        // managers, the trust manager from SslTools and the default random source.
                        SSLContext.getInstance(sslType)?.apply {
                            init(
                                null,
                                arrayOf(SslTools.getTrustManager()),
                                null
                            )
                        }
                    } else {
                        null
                    }
            }.execute(
                this, headers,
                uri
            ).get(timeOut, timeUnit)
        } catch (e: Exception) {
            // A failed or timed-out connect is logged, any registered session is closed, and a
            // WebSocketException is thrown without the original cause attached.
            logAdapter.error(e.message, e)
            close()
            throw WebSocketException("WebSocket client connect failed!")
        }
    }

    /**
     * 关闭 WebSocket 客户端连接
     */
    fun close() {
        // Looks up the map rather than this.session, so it closes whatever client currently holds
        // this clientId; nothing happens if none is registered.
        getInstance(clientId)?.session?.close()
    }

    override fun afterConnectionEstablished(session: WebSocketSession) {
        logAdapter.info("WebSocket client [clientId=$clientId] open: ${session.uri}")
        this.session = session
        // Replaces any earlier instance registered under the same clientId.
        acpWebSocketInstanceMap[clientId] = this
        sessionOpen(session)
    }

    override fun afterConnectionClosed(session: WebSocketSession, closeStatus: CloseStatus) {
        // Removes the entry for clientId whichever instance it currently maps to.
        acpWebSocketInstanceMap.remove(clientId)
        sessionClose(session, closeStatus)
    }

    companion object {
        @JvmStatic
        private val acpWebSocketInstanceMap = ConcurrentHashMap<String, AcpWebSocketClient>()

        /**
         * 根据 key 获取 WebSocket 客户端对象
         *
         * @param clientId 对应的 key
         */
        @JvmStatic
        fun getInstance(clientId: String) = acpWebSocketInstanceMap[clientId]

        /**
         * 获取所有的 WebSocket 客户端对象
         *
         * @return 所有的 WebSocket 客户端对象集合
         */
        @JvmStatic
        fun getInstanceList() = acpWebSocketInstanceMap.values.toList()
    }
}
