package io.gitee.zhangbinhub.acp.example.solon

import cn.dev33.satoken.annotation.SaCheckPermission
import cn.dev33.satoken.annotation.SaCheckRole
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools
import org.noear.solon.annotation.Controller
import org.noear.solon.annotation.Mapping

/**
 * Resource-server endpoints (007_server): every path here needs a token (`Authorization: Bearer <token>`).
 */
@Controller
@Mapping("/resource")
class ResourceController {

    /**
     * Any valid access token or client token.
     */
    @Mapping("/me")
    fun me(): Map<String, Any?> = mapOf(
        "loginId" to TokenTools.getAccessTokenModel()?.loginId,
        "clientId" to (TokenTools.getAccessTokenModel()?.clientId ?: TokenTools.getClientTokenModel()?.clientId)
    )

    /**
     * An access token whose extra data grants the permission and the role (asked through AuthPermission).
     */
    @SaCheckPermission("example:read")
    @SaCheckRole("admin")
    @Mapping("/admin")
    fun admin(): String = "granted"

    /**
     * Revokes the request's own tokens: its refresh and access token (and login), or its client token.
     */
    @Mapping("/revoke")
    fun revoke(): String {
        TokenTools.revokeRefreshToken()
        TokenTools.revokeAccessToken()
        TokenTools.revokeClientToken()
        return "revoked"
    }
}
