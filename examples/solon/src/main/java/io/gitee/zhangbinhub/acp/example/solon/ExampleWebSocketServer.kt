package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.websocket.AcpWebSocketServer
import org.noear.solon.net.annotation.ServerEndpoint
import java.nio.ByteBuffer

/**
 * WebSocket server at /ws (clientId query parameter): answers each message with "echo:" and the text,
 * or the byte count for binary messages.
 */
@ServerEndpoint("/ws")
class ExampleWebSocketServer : AcpWebSocketServer() {
    override fun sessionOpen(handle: WebSocketServerHandle) {
        logAdapter.info("websocket server open [${handle.clientId}] from ${handle.clientIp}")
    }

    override fun sessionClose(handle: WebSocketServerHandle?) {
        logAdapter.info("websocket server close [${handle?.clientId}]")
    }

    override fun sessionError(handle: WebSocketServerHandle?, throwable: Throwable?) {
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(handle: WebSocketServerHandle, message: String?) {
        handle.sendMessage("echo:$message")
    }

    override fun receiveMessage(handle: WebSocketServerHandle, message: ByteBuffer?) {
        handle.sendMessage("echo:${message?.remaining()} bytes")
    }
}
