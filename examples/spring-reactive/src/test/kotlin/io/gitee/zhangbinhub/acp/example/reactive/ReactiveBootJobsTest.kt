/*
 * Runs one WebSocket scenario over real connections on a random port against both reactive base
 * classes, then checks the JSON error answer for /throw. Client opens its connection in its
 * constructor, gets the session through a CompletableFuture, and puts every frame and the final
 * close on a queue that next() polls. webSocketJob takes the static send function of the class
 * under test, so both tests run the same steps and expectations.
 */
package io.gitee.zhangbinhub.acp.example.reactive

import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketReactiveServerHandler
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketServerReactive
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.web.reactive.socket.WebSocketMessage
import org.springframework.web.reactive.socket.WebSocketSession
import org.springframework.web.reactive.socket.client.ReactorNettyWebSocketClient
import reactor.core.publisher.Mono

/**
 * The boot module's reactive jobs through the example: both WebSocket base classes and the JSON error answer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReactiveBootJobsTest {
    @LocalServerPort
    var port = 0

    /** Keeps what it receives ("binary:" before binary, "closed" at the end). */
    inner class Client(path: String, clientIdHeader: String?) {
        val received = LinkedBlockingQueue<String>()
        /**
         * Completed by the connection handler once the handshake succeeds; send and close wait up
         * to 5 s for it and throw a timeout otherwise.
         */
        private val session = CompletableFuture<WebSocketSession>()

        init {
            // The header is added only when an id is given, so Client(base, null) carries no id at
            // all.
            val headers = HttpHeaders().apply { clientIdHeader?.let { add("clientId", it) } }
            // The returned Mono completes when the inbound stream ends, so doFinally adds "closed"
            // on a server close, an error or a failed handshake alike.
            ReactorNettyWebSocketClient().execute(URI("ws://127.0.0.1:$port$path"), headers) { s ->
                session.complete(s)
                s.receive().doOnNext {
                    // payloadAsText decodes as UTF-8; binary frames get the "binary:" prefix so
                    // the tests can tell frame types apart.
                    received.add((if (it.type == WebSocketMessage.Type.BINARY) "binary:" else "") + it.payloadAsText)
                }.then()
            }.doFinally { received.add("closed") }.subscribe()
        }

        /**
         * The receiver lambda lets callers use the session's own textMessage and binaryMessage
         * factories; block waits until the frame is written.
         */
        fun send(message: WebSocketSession.() -> WebSocketMessage) =
            session.get(5, SECONDS).let { it.send(Mono.just(it.message())).block() }

        /**
         * Returns null after 5 s, so a missing reply fails an assertion instead of hanging.
         */
        fun next(): String? = received.poll(5, SECONDS)

        fun close() = session.get(5, SECONDS).close().block()
    }

    private fun webSocketJob(base: String, sendMessageToClient: (String, String?) -> Unit) {
        val byPath = Client("$base/a?clientId=x", "y")
        val byQuery = Client("$base?clientId=b", "y")
        val byHeader = Client(base, "c")
        // A connection with no id in path, query or header is closed without a message, so
        // "closed" is the first thing it receives.
        assertEquals("closed", Client(base, null).next())
        listOf(byPath, byQuery, byHeader).forEach { it.send { textMessage("hi") } }
        assertEquals(listOf("a:hi", "b:hi", "c:hi"), listOf(byPath.next(), byQuery.next(), byHeader.next()))
        byPath.send { binaryMessage { it.wrap("bin".toByteArray()) } }
        assertEquals("binary:bin", byPath.next())
        sendMessageToClient("only b", "b")
        sendMessageToClient("all", null)
        // b gets "only b" before "all" because the targeted send runs first; a and c get only the
        // broadcast.
        assertEquals(listOf("all", "only b", "all", "all"), listOf(byPath.next(), byQuery.next(), byQuery.next(), byHeader.next()))
        // a reconnect with the same id: the old connection's close leaves the new one reachable
        val again = Client("$base/a", null).apply { send { textMessage("hi") } }
        assertEquals("a:hi", again.next())
        byPath.close()
        assertEquals("closed", byPath.next())
        // Gives the server time to handle byPath's close before the targeted send, so that an
        // unregister triggered by the old connection would make "still" miss `again`.
        Thread.sleep(300)
        sendMessageToClient("still", "a")
        assertEquals("still", again.next())
        listOf(again, byQuery, byHeader).forEach { it.close() }
    }

    @Test
    fun reactiveServerHandlerServesEachClientById() = webSocketJob("/ws/handler") { message, clientId ->
        if (clientId == null) AcpWebSocketReactiveServerHandler.sendMessageToClient(message)
        else AcpWebSocketReactiveServerHandler.sendMessageToClient(message, clientId)
    }

    @Test
    fun reactiveServerServesEachClientById() = webSocketJob("/ws/server") { message, clientId ->
        if (clientId == null) AcpWebSocketServerReactive.sendMessageToClient(message)
        else AcpWebSocketServerReactive.sendMessageToClient(message, clientId)
    }

    @Test
    fun controllerExceptionIsAnsweredWithJsonErrorVo() {
        // Goes through a real HTTP connection, so the body is checked as the server serializes it.
        WebTestClient.bindToServer().baseUrl("http://127.0.0.1:$port").build().get().uri("/throw").exchange()
            .expectStatus().isEqualTo(500)
            .expectHeader().contentType(MediaType.APPLICATION_JSON)
            .expectBody(String::class.java)
            .isEqualTo("""{"code":500,"error":"INTERNAL_SERVER_ERROR","errorDescription":"reactive failure"}""")
    }
}
