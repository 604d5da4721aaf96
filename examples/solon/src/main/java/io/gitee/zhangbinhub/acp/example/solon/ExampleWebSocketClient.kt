/*
 * Extends the boot module's WebSocket client to log session events and to record each incoming
 * message in received. ExampleController and AppTest read that list to see what arrived.
 */
package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.websocket.AcpWebSocketClient
import org.noear.solon.annotation.Component
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * WebSocket client: keeps every message it receives, as "clientId:text".
 */
@Component
class ExampleWebSocketClient : AcpWebSocketClient() {
    /**
     * A copy-on-write list, because connection callbacks add to it while requests or tests read
     * it.
     */
    val received: MutableList<String> = CopyOnWriteArrayList()

    override fun sessionOpen(handle: WebSocketClientHandle) {
        logAdapter.info("websocket client open [${handle.clientId}]")
    }

    override fun sessionClose(handle: WebSocketClientHandle?, code: Int, reason: String?, remote: Boolean) {
        logAdapter.info("websocket client close [${handle?.clientId}] $code $reason")
    }

    override fun sessionError(handle: WebSocketClientHandle?, throwable: Throwable?) {
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(handle: WebSocketClientHandle?, message: String?) {
        // A null handle is recorded with the prefix "null".
        received.add("${handle?.clientId}:$message")
    }

    override fun receiveMessage(handle: WebSocketClientHandle?, message: ByteBuffer?) {
        // Only the count of unread bytes is kept, so a 3-byte buffer records "3 bytes".
        received.add("${handle?.clientId}:${message?.remaining()} bytes")
    }
}
