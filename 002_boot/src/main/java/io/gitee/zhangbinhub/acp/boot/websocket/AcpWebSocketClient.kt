package io.gitee.zhangbinhub.acp.boot.websocket

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.exceptions.WebSocketException
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.java_websocket.handshake.ServerHandshake
import org.noear.java_websocket.client.SimpleWebSocketClient
import org.noear.solon.annotation.Inject

/**
 * <p>
 * solon WebSocket Client
 * </p>
 *
 */
abstract class AcpWebSocketClient {

    @Inject
    protected var logAdapter: LogAdapter = BootLogAdapter()

    /**
     * 服务添加 WebSocketClient
     *
     * @param clientId WebSocketClient id
     * @param uri      WebSocketClient地址
     * @param headers  http 请求头
     * @param timeOut  超时时长
     * @param timeUnit 超时时长单位
     */
    @JvmOverloads
    @Throws(WebSocketException::class)
    fun open(
        clientId: String,
        uri: URI,
        headers: Map<String, String>? = null,
        timeOut: Long = 10000,
        timeUnit: TimeUnit = TimeUnit.MILLISECONDS
    ): WebSocketClientHandle {
        try {
            close(clientId)
            val client: WebSocketClientHandle = object : WebSocketClientHandle(logAdapter, uri, clientId) {
                override fun onOpen(handShakeData: ServerHandshake?) {
                    logAdapter.info("WebSocket client [clientId=$clientId] open")
                    acpWebSocketInstanceMap[clientId] = this
                    this@AcpWebSocketClient.sessionOpen(this)
                }

                override fun onClose(code: Int, reason: String?, remote: Boolean) {
                    super.onClose(code, reason, remote)
                    acpWebSocketInstanceMap.remove(clientId, this)
                    this@AcpWebSocketClient.sessionClose(this, code, reason, remote)
                }

                override fun onMessage(message: String?) {
                    this@AcpWebSocketClient.receiveMessage(this, message)
                }

                override fun onMessage(message: ByteBuffer?) {
                    this@AcpWebSocketClient.receiveMessage(this, message)
                }

                override fun onError(ex: Exception?) {
                    this@AcpWebSocketClient.sessionError(this, ex)
                }
            }
            headers?.forEach { (key: String, value: String) ->
                client.addHeader(key, value)
            }
            // connectBlocking reports a refused or timed-out connection by returning false.
            if (!client.connectBlocking(timeOut, timeUnit)) throw WebSocketException("WebSocket client connect failed!")
            return client
        } catch (e: Exception) {
            logAdapter.error(e.message, e)
            close(clientId)
            throw WebSocketException("WebSocket client connect failed!")
        }
    }

    /**
     * 关闭指定 WebSocketClient
     *
     * @param clientId AcpWebSocketClient id
     * @return void
     */
    fun close(clientId: String) {
        getInstance(clientId)?.release()
    }

    /**
     * 打开 session
     *
     * @param handle session 包装对象
     * @return void
     */
    abstract fun sessionOpen(handle: WebSocketClientHandle)

    /**
     * 关闭 session
     *
     * @param handle session 包装对象
     * @param code   关闭码
     * @param reason 关闭断开原因
     * @param remote 是否远程断开
     * @return void
     */
    abstract fun sessionClose(handle: WebSocketClientHandle?, code: Int, reason: String?, remote: Boolean)

    /**
     * session 异常抛出
     *
     * @param handle    session 包装对象
     * @param throwable 异常对象
     * @return void
     */
    abstract fun sessionError(handle: WebSocketClientHandle?, throwable: Throwable?)

    /**
     * WebSocketServer 消息接收(文本消息)
     *
     * @param handle  session 包装对象
     * @param message 消息内容
     * @return void
     */
    abstract fun receiveMessage(handle: WebSocketClientHandle?, message: String?)

    /**
     * WebSocketServer 消息接收(二进制消息)
     *
     * @param handle  session 包装对象
     * @param message 消息内容
     * @return void
     */
    abstract fun receiveMessage(handle: WebSocketClientHandle?, message: ByteBuffer?)

    abstract class WebSocketClientHandle(
        private val logAdapter: LogAdapter?,
        uri: URI,
        val clientId: String
    ) : SimpleWebSocketClient(uri) {

        /**
         * 发送文本消息
         *
         * @param message 消息内容
         * @return boolean
         */
        fun sendMessage(message: String): Boolean {
            return if (beforeSendMessage()) {
                try {
                    send(message)
                    true
                } catch (e: Exception) {
                    logAdapter?.error(e.message, e)
                    false
                }
            } else {
                false
            }
        }

        /**
         * 发送二进制消息
         *
         * @param message 消息内容
         * @return boolean
         */
        fun sendMessage(message: ByteBuffer): Boolean {
            return if (beforeSendMessage()) {
                try {
                    send(message)
                    true
                } catch (e: Exception) {
                    logAdapter?.error(e.message, e)
                    false
                }
            } else {
                false
            }
        }

        private fun beforeSendMessage(): Boolean {
            return if (isOpen) {
                true
            } else {
                logAdapter?.error("WebSocket session is null or closed!")
                false
            }
        }

    }

    companion object {

        private val log: LogAdapter = BootLogAdapter()

        internal val acpWebSocketInstanceMap = ConcurrentHashMap<String, WebSocketClientHandle>()

        /**
         * 获取指定 WebSocketClient
         *
         * @param clientId WebSocketClient
         * @return WebSocketClient
         */
        @JvmStatic
        fun getInstance(clientId: String): WebSocketClientHandle? {
            return acpWebSocketInstanceMap[clientId]
        }

        /**
         * 获取 WebSocketClient List
         *
         * @return List&lt;WebSocketClient&gt;
         */
        @JvmStatic
        fun getInstanceList(): List<WebSocketClientHandle> {
            return acpWebSocketInstanceMap.map {
                it.value
            }
        }

        /**
         * 获取指定 WebSocketClient 发送文本消息
         *
         * @param message 数据内容
         * @param clientId WebSocketClient
         * @return boolean
         */
        @JvmStatic
        fun sendMessageToServer(message: String, clientId: String): Boolean {
            return getInstance(clientId)?.sendMessage(message) ?: run {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }
        }

        /**
         * 向指定 WebSocketClient 发送二进制消息
         *
         * @param message 消息内容
         * @param clientId WebSocketClient
         * @return boolean
         */
        @JvmStatic
        fun sendMessageToServer(message: ByteBuffer, clientId: String): Boolean {
            return getInstance(clientId)?.sendMessage(message) ?: run {
                log.error("WebSocket client[$clientId] is not found!")
                false
            }
        }

        /**
         * 向所有 WebSocketClient 发送文本消息
         *
         * @param message 消息内容
         * @return void
         */
        @JvmStatic
        fun sendMessageToServer(message: String) {
            getInstanceList().forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }

        /**
         * 向所有 WebSocketClient 发送二进制消息
         *
         * @param message 消息内容
         * @return void
         */
        @JvmStatic
        fun sendMessageToServer(message: ByteBuffer) {
            getInstanceList().forEach {
                if (!it.sendMessage(message)) {
                    log.error("WebSocket client[${it.clientId}] send message failed!")
                }
            }
        }

    }

}
