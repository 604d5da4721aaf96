package io.gitee.zhangbinhub.acp.boot.websocket

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.core.common.NetTools
import org.noear.solon.annotation.Inject
import org.noear.solon.core.util.MultiMap
import org.noear.solon.net.websocket.WebSocket
import org.noear.solon.net.websocket.WebSocketListener
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * ACP WebSocketServer 基类
 */
abstract class AcpWebSocketServer : WebSocketListener {
    @Inject
    protected var logAdapter: LogAdapter = BootLogAdapter()

    /**
     * 用于接收客户端 ID 的 KEY
     */
    protected open var clientIdKey: String = "clientId"

    private fun getClientId(socket: WebSocket): String? {
        val queryMap: MultiMap<String> = socket.paramMap()
        var clientId = queryMap[clientIdKey]
        if (clientId == null) {
            clientId = socket.attr(clientIdKey)
        }
        return clientId
    }

    /**
     * 获取 websocket 处理工具类
     *
     * @param socket websocket 通道
     * @return 处理工具类
     */
    fun getHandle(socket: WebSocket): WebSocketServerHandle? {
        val clientId = getClientId(socket)
        return if (clientId != null) acpWebSocketInstanceMap[clientId] else null
    }

    /**
     * 会话连接
     *
     * @param socket 当前会话通道
     */
    override fun onOpen(socket: WebSocket) {
        val paramMap = socket.paramMap()
        val clientId = getClientId(socket)
        val clientIp = NetTools.getIpFromInetAddresses(socket.remoteAddress().address)
        if (clientId == null) {
            logAdapter.error("websocket client id is null")
            socket.close()
        } else {
            val handle = WebSocketServerHandle(logAdapter, socket, clientId, clientIp, paramMap!!)
            acpWebSocketInstanceMap[clientId] = handle
            sessionOpen(handle)
        }
    }

    /**
     * 会话关闭
     *
     * @param socket 当前会话通道
     */
    override fun onClose(socket: WebSocket) {
        // After a reconnect with the same clientId, the map holds the new socket's handle: it stays.
        val handle = getHandle(socket)?.takeIf { it.socket == socket }
        handle?.let { acpWebSocketInstanceMap.remove(it.clientId) }
        sessionClose(handle)
    }

    /**
     * 接收信息（文本）
     *
     * @param socket WebSocket 会话
     * @param text   消息内容
     */
    override fun onMessage(socket: WebSocket, text: String?) {
        receiveMessage(getHandle(socket)!!, text)
    }

    /**
     * 接收信息（字节）
     *
     * @param socket WebSocket 会话
     * @param binary 消息字节
     */
    override fun onMessage(socket: WebSocket, binary: ByteBuffer?) {
        receiveMessage(getHandle(socket)!!, binary)
    }

    /**
     * 接收错误的回调
     *
     * @param socket 当前客户端
     * @param error  异常
     */
    override fun onError(socket: WebSocket, error: Throwable?) {
        sessionError(getHandle(socket), error)
    }

    /**
     * session open 执行动作
     *
     * @param handle 处理工具类
     */
    abstract fun sessionOpen(handle: WebSocketServerHandle)

    /**
     * session close 执行动作
     *
     * @param handle 处理工具类
     */
    abstract fun sessionClose(handle: WebSocketServerHandle?)

    /**
     * session error 执行动作
     *
     * @param handle    处理工具类
     * @param throwable 异常
     */
    abstract fun sessionError(handle: WebSocketServerHandle?, throwable: Throwable?)

    /**
     * 接收 String 信息
     *
     * @param handle  处理工具类
     * @param message 消息体
     */
    abstract fun receiveMessage(handle: WebSocketServerHandle, message: String?)

    /**
     * 接收 ByteBuffer 信息
     *
     * @param handle  处理工具类
     * @param message 消息体
     */
    abstract fun receiveMessage(handle: WebSocketServerHandle, message: ByteBuffer?)

    /**
     * 已连接客户端信息
     */
    class WebSocketServerHandle(
        private val logAdapter: LogAdapter?,
        /**
         * 当前会话通道
         */
        @JvmField
        var socket: WebSocket,

        /**
         * 当前客户端 ID（由请求 param 或者 socket 属性中的 clientId KEY 来决定）
         */
        @JvmField
        var clientId: String,

        /**
         * 客户端 IP
         */
        @JvmField
        var clientIp: String?,

        /**
         * 客户端 ParamMap
         */
        @JvmField
        var paramMap: MultiMap<String>
    ) {
        fun close() {
            this.socket.close()
        }

        /**
         * 发送文本消息给客户端
         *
         * @param message 文本消息内容
         */
        fun sendMessage(message: String): Boolean {
            return if (beforeSendMessage()) {
                try {
                    this.socket.send(message)
                    true
                } catch (e: Exception) {
                    this.logAdapter?.error(e.message, e)
                    false
                }
            } else {
                false
            }
        }

        /**
         * 发送字节消息给客户端
         *
         * @param message 字节消息内容
         */
        fun sendMessage(message: ByteBuffer): Boolean {
            return if (beforeSendMessage()) {
                try {
                    this.socket.send(message)
                    true
                } catch (e: Exception) {
                    this.logAdapter?.error(e.message, e)
                    false
                }
            } else {
                false
            }
        }

        private fun beforeSendMessage(): Boolean = if (this.socket.isValid) {
            true
        } else {
            this.logAdapter?.error("WebSocket session is null or closed!")
            false
        }
    }

    companion object {
        private val log: LogAdapter = BootLogAdapter()

        //key=自定义 webSocketId, value=webSocketInstance
        private val acpWebSocketInstanceMap: ConcurrentHashMap<String, WebSocketServerHandle> =
            ConcurrentHashMap()

        /**
         * 获取自定义 websocketId 对应的连接
         *
         * @return websocket 实例
         */
        @JvmStatic
        fun getInstance(clientId: String): WebSocketServerHandle? {
            return acpWebSocketInstanceMap[clientId]
        }

        /**
         * 获取已连接的 websocket 实例集合
         *
         * @return websocket 实例集合
         */
        @JvmStatic
        val instanceList: MutableList<WebSocketServerHandle>
            get() {
                val instances = acpWebSocketInstanceMap.values.toMutableList()
                if (instances.isEmpty()) {
                    log.warn("WebSocket does not have any clients!")
                }
                return instances
            }

        @JvmStatic
        fun sendMessageToClient(message: String, clientId: String): Boolean {
            return getInstance(clientId)?.sendMessage(message) ?: run {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }
        }

        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer, clientId: String): Boolean {
            return getInstance(clientId)?.sendMessage(message) ?: run {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }
        }

        @JvmStatic
        fun sendMessageToClient(message: String) {
            instanceList.forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }

        @JvmStatic
        fun sendMessageToClient(message: ByteBuffer) {
            instanceList.forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }
    }
}
