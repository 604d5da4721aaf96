/*
 * Echo endpoint on the reactive WebSocket base class: text comes back as "clientId:text", binary
 * comes back unchanged, and open, close and error are only logged. The constructor passes the name
 * "clientId" and 2 to the base class. In ReactiveBootJobsTest, a client at /ws/server/a gets id a
 * even when its query and header name other ids, and a query id wins over a header id.
 */
package io.gitee.zhangbinhub.acp.example.reactive

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketServerReactive
import java.nio.ByteBuffer
import org.springframework.stereotype.Component
import org.springframework.web.reactive.socket.WebSocketSession

/**
 * One instance per client at `/ws/server/{clientId}`, `?clientId=` or a `clientId` header; echoes what it receives.
 */
@Component
class ExampleReactiveServer(logAdapter: LogAdapter) : AcpWebSocketServerReactive(logAdapter, "clientId", 2) {
    override fun getPath() = "/ws/server/**"

    override fun sessionOpen(session: WebSocketSession) {
        // clientId and clientIp are read from this instance, which serves a single connection.
        logAdapter.info("reactive server open: $clientId from $clientIp")
    }

    override fun sessionClose(session: WebSocketSession) {
        logAdapter.info("reactive server close: $clientId")
    }

    override fun sessionError(session: WebSocketSession?, throwable: Throwable?) {
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(session: WebSocketSession, message: ByteBuffer) {
        // Binary is not prefixed, so "bin" sent as binary returns as binary "bin".
        sendMessage(message)
    }

    override fun receiveMessage(session: WebSocketSession, message: String) {
        // Client a sending "hi" gets "a:hi".
        sendMessage("$clientId:$message")
    }
}
