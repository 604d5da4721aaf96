/*
 * Same echo behaviour as ExampleReactiveServer, but each callback takes the client's id and
 * address from the AcpWebSocketReactiveSession it is given, and replies through that session
 * rather than through instance state. The base class gets the same "clientId" name and 2, so the
 * tests expect the same id order: path, then query, then header. Text is answered with the id as a
 * prefix, and binary comes back as it arrived.
 */
package io.gitee.zhangbinhub.acp.example.reactive

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketReactiveServerHandler
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketReactiveSession
import java.nio.ByteBuffer
import org.springframework.stereotype.Component

/**
 * One handler for all clients at `/ws/handler/{clientId}`, `?clientId=` or a `clientId` header; echoes what it receives.
 */
@Component
class ExampleReactiveServerHandler(logAdapter: LogAdapter) : AcpWebSocketReactiveServerHandler(logAdapter, "clientId", 2) {
    override val path = "/ws/handler/**"

    override fun sessionOpen(session: AcpWebSocketReactiveSession) {
        logAdapter.info("reactive handler open: ${session.clientId} from ${session.clientIp}")
    }

    override fun sessionClose(session: AcpWebSocketReactiveSession) {
        logAdapter.info("reactive handler close: ${session.clientId}")
    }

    override fun sessionError(session: AcpWebSocketReactiveSession?, throwable: Throwable?) {
        // The session may be null, so only the throwable is logged.
        logAdapter.error(throwable?.message, throwable)
    }

    override fun receiveMessage(session: AcpWebSocketReactiveSession, message: ByteBuffer) {
        session.sendMessage(message)
    }

    override fun receiveMessage(session: AcpWebSocketReactiveSession, message: String) {
        // Client b sending "hi" through its session gets "b:hi".
        session.sendMessage("${session.clientId}:$message")
    }
}
