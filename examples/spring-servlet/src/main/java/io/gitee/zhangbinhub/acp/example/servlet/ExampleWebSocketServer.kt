/*
 * Echo endpoint on the servlet WebSocket base class: text returns with the resolved client id as a
 * prefix, binary returns unchanged, and open, close and error are logged. The base class gets the
 * name "clientId" and 2. ServletApplicationTest shows the id taken from the path first, then from
 * the query, then from the header, and a connection with none is closed.
 */
package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketServerServlet
import java.nio.ByteBuffer
import org.springframework.stereotype.Component
import org.springframework.web.socket.CloseStatus
import org.springframework.web.socket.WebSocketSession

/**
 * Served at `/ws/servlet/{clientId}`, or `/ws/servlet?clientId=...`, or with a `clientId` header; echoes what it receives.
 */
@Component
class ExampleWebSocketServer(logAdapter: LogAdapter) : AcpWebSocketServerServlet(logAdapter, "clientId", 2) {
    override val path = "/ws/servlet/**"

    override fun sessionOpen(session: WebSocketSession) {
        // clientId and clientIp are read from this object.
        logAdapter.info("servlet websocket open: $clientId from $clientIp")
    }

    override fun sessionClose(session: WebSocketSession?, closeStatus: CloseStatus) {
        logAdapter.info("servlet websocket close: $clientId")
    }

    override fun sessionError(session: WebSocketSession?, throwable: Throwable?) {
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(session: WebSocketSession, message: String) {
        // Client a sending "hi" gets "a:hi".
        sendMessage("$clientId:$message")
    }

    override fun receiveMessage(session: WebSocketSession, message: ByteBuffer) {
        // The buffer goes back as a binary frame without a prefix.
        sendMessage(message)
    }
}
