/*
 * Client on AcpWebSocketClient that turns each received frame and the session close into a string
 * on a blocking queue. A caller connects, sends, then polls for replies with a timeout, as the
 * servlet controller and the tests do; opening does nothing and errors are only logged.
 */
package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketClient
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import org.springframework.web.socket.CloseStatus
import org.springframework.web.socket.WebSocketSession

/**
 * Keeps what it receives (binary as "binary:" + text) and "closed" once its session closes.
 */
class ExampleWebSocketClient(logAdapter: LogAdapter, clientId: String) : AcpWebSocketClient(logAdapter, clientId) {
    /**
     * Unbounded queue, filled from the WebSocket callbacks and drained by the caller's poll.
     */
    val received = LinkedBlockingQueue<String>()

    override fun sessionOpen(session: WebSocketSession) {}

    override fun sessionClose(session: WebSocketSession?, closeStatus: CloseStatus) {
        // Added for every close, so a poll after close() reads "closed".
        received.add("closed")
    }

    override fun sessionError(session: WebSocketSession?, throwable: Throwable?) {
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(session: WebSocketSession, message: String) {
        received.add(message)
    }

    override fun receiveMessage(session: WebSocketSession, message: ByteBuffer) {
        // Decodes the bytes as UTF-8, so "bin" sent as binary reads back as "binary:bin".
        received.add("binary:" + StandardCharsets.UTF_8.decode(message))
    }
}
