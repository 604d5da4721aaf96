package io.gitee.zhangbinhub.acp.boot.websocket.servlet

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.HttpTools
import io.gitee.zhangbinhub.acp.boot.tools.IpTools
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap
import org.springframework.web.socket.CloseStatus
import org.springframework.web.socket.WebSocketSession

/**
 * WebSocket 服务器
 *
 * @param logAdapter  日志适配器
 * @param clientIdKey 客户端身份标识 Key
 *
 *
 * 用于服务器端识别客户端身份信息的 Key，服务器端可以作为向指定的客户端发送消息的判断依据。
 *
 *
 * 适用范围：服务器与客户端通讯，并且必须要求客户端发起连接时，必须携带有身份标识信息。
 *
 *
 * 要求：作此种处理，必须要求客户端发起连接时，必须远程地址必须携带身份标识信息，以websocket目前普遍实现方式也是最简单的实现方式：
 *
 *
 *
 * `ws://host:port/path/to/clientId`
 *
 *
 * 或
 *
 *
 *
 * `ws://host:port/path/to/clientId?otherKey=otherValue`
 *
 *
 * @param clientIdIndex 客户端身份标识 index
 *
 *
 * 其实就是 [.clientIdKey] 的一种特殊实现，适用于在这里更适用于 `/path/to/${clientId}` 这种格式，按照 index 的方式获取 clientId。
 */
@Suppress("PropertyName")
abstract class AcpWebSocketServerServlet(
    logAdapter: LogAdapter, private val clientIdKey: String? = null,
    private val clientIdIndex: Int? = null
) : AcpWebSocketHandlerServlet(logAdapter) {

    /**
     * 客户端 id 即身份标识
     */
    @JvmField
    var clientId: String? = null

    /**
     * 客户端 ip
     *
     * @return ip
     */
    @JvmField
    var clientIp: String? = null

    /**
     * 远程参数
     *
     * @return 参数
     */
    @JvmField
    var queryMap: MultiValueMap<String, String> = LinkedMultiValueMap()

    /**
     * 获取当前 WebSocket 注册的路径
     *
     * @return 当前 WebSocket 注册的路径
     */
    abstract val path: String

    /**
     * 关闭当前 WebSocket 连接会话
     */
    fun close() {
        this.session?.close()
    }

    override fun afterConnectionEstablished(session: WebSocketSession) {
        this.session = session
        // 远程地址解析
        queryMap = HttpTools.getQueryMap(session.uri)

        if (clientIdIndex != null && clientId == null) {
            clientId = HttpTools.getPathVariable(session.uri, clientIdIndex)
        }

        clientIdKey?.let {
            if (clientId == null) {
                clientId = queryMap.getFirst(clientIdKey)
            }
            if (clientId == null) {
                clientId = session.handshakeHeaders[clientIdKey]?.first()
            }
        }

        if (clientId == null) {
            logAdapter.error("websocket client id is null")
            session.close()
        } else {
            acpWebSocketInstanceMap[clientId!!] = this
            clientIp = IpTools.getRemoteIP(session)
            sessionOpen(session)
        }
    }

    override fun afterConnectionClosed(session: WebSocketSession, closeStatus: CloseStatus) {
        clientId?.let { acpWebSocketInstanceMap.remove(it, this) }
        sessionClose(session, closeStatus)
    }

    companion object {
        private val log: LogAdapter = BootLogAdapter()

        @JvmStatic
        private val acpWebSocketInstanceMap = ConcurrentHashMap<String, AcpWebSocketServerServlet>()

        /**
         * 根据 clientId 获取对应的 websocket 对象
         *
         * @param clientId 客户端 id
         * @return websocket 对象
         */
        @JvmStatic
        fun getInstance(clientId: String) = acpWebSocketInstanceMap[clientId]

        /**
         * 获取全部的 websocket 对象列表
         *
         * @return 列表
         */
        @JvmStatic
        fun getInstanceList(): List<AcpWebSocketServerServlet> {
            return acpWebSocketInstanceMap.values.toList().apply {
                if (this.isEmpty()) {
                    log.warn("WebSocket does not have any clients!")
                }
            }
        }

        /**
         * 向指定 clientId 对应的 websocket 客户端发送文字消息
         *
         * @param message  消息
         * @param clientId 客户端 id
         * @return 发送结果
         */
        @JvmStatic
        fun sendMessageToClient(message: String, clientId: String) =
            getInstance(clientId)?.sendMessage(message) ?: {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }.invoke()

        /**
         * 向指定 clientId 对应的 websocket 客户端发送二进制消息
         *
         * @param message  消息
         * @param clientId 客户端 id
         * @return 发送结果
         */
        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer, clientId: String) =
            getInstance(clientId)?.sendMessage(message) ?: {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }.invoke()

        /**
         * 向全部的 websocket 客户端发送文字消息
         *
         * @param message 消息
         */
        @JvmStatic
        fun sendMessageToClient(message: String) {
            getInstanceList().forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }

        /**
         * 向全部的 websocket 客户端发送二进制消息
         *
         * @param message 消息
         */
        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer) {
            getInstanceList().forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }
    }
}
