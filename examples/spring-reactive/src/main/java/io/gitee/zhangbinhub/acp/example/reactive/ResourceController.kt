package io.gitee.zhangbinhub.acp.example.reactive

import cn.dev33.satoken.reactor.context.SaReactorHolder
import cn.dev33.satoken.stp.StpUtil
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

/**
 * Endpoints behind the resource server: each needs a valid access or client token (from stubs/auth-server).
 * Sa-Token's request context reaches a WebFlux handler only inside `SaReactorHolder.sync`.
 */
@RestController
class ResourceController {
    /**
     * Needs only a valid token.
     */
    @GetMapping("/resource/token")
    fun token(): String = "ok"

    /**
     * Asks AuthPermission, through Sa-Token, for the permission `example:read` and the role `example`: 403 without them.
     */
    @GetMapping("/resource/permission")
    fun permission(): Mono<String> = SaReactorHolder.sync {
        StpUtil.checkPermission("example:read")
        StpUtil.checkRole("example")
        "ok"
    }

    /**
     * Revokes the request's own access token (and its login), client token or refresh token: `access`, `client`, `refresh`.
     */
    @PostMapping("/resource/revoke/{kind}")
    fun revoke(@PathVariable kind: String): Mono<String> = SaReactorHolder.sync {
        when (kind) {
            "access" -> TokenTools.revokeAccessToken()
            "client" -> TokenTools.revokeClientToken()
            "refresh" -> TokenTools.revokeRefreshToken()
        }
        kind
    }
}
