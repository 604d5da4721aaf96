package io.gitee.zhangbinhub.acp.example.reactive

import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketReactiveServerHandler
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketServerReactive
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Endpoints that run each job by hand.
 */
@RestController
class ExampleController {
    /**
     * Answered by the JSON ErrorVo with 500.
     */
    @GetMapping("/throw")
    fun throwError(): String = throw IllegalStateException("reactive failure")

    /**
     * Sends to one client of the handler (`/ws/send/handler`) or of the server (`/ws/send/server`), or to all without clientId.
     */
    @GetMapping("/ws/send/{target}")
    fun send(@PathVariable target: String, @RequestParam message: String, @RequestParam(required = false) clientId: String?) {
        when {
            target == "handler" && clientId != null -> AcpWebSocketReactiveServerHandler.sendMessageToClient(message, clientId)
            target == "handler" -> AcpWebSocketReactiveServerHandler.sendMessageToClient(message)
            clientId != null -> AcpWebSocketServerReactive.sendMessageToClient(message, clientId)
            else -> AcpWebSocketServerReactive.sendMessageToClient(message)
        }
    }
}
