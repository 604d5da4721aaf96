/*
 * Static helpers, callable from Java, that read the OAuth2 access or client token of the current
 * request and revoke tokens. Each no-argument revoke first resolves the token model from the
 * request and does nothing when none is found, then delegates to the overload that takes explicit
 * ids.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.tools

import cn.dev33.satoken.context.SaHolder
import cn.dev33.satoken.oauth2.SaOAuth2Manager
import cn.dev33.satoken.oauth2.data.model.AccessTokenModel
import cn.dev33.satoken.oauth2.data.model.ClientTokenModel
import cn.dev33.satoken.oauth2.template.SaOAuth2Util
import cn.dev33.satoken.stp.StpUtil

object TokenTools {

    @JvmStatic
    fun getAccessToken(): String? {
        return SaOAuth2Manager.getDataResolver().readAccessToken(SaHolder.getRequest())
    }

    @JvmStatic
    fun getClientToken(): String? {
        return SaOAuth2Manager.getDataResolver().readClientToken(SaHolder.getRequest())
    }

    @JvmStatic
    @JvmOverloads
    fun getAccessTokenModel(accessToken: String? = null): AccessTokenModel? {
        // An explicit token takes precedence; passing null reads the token from the current
        // request through the OAuth2 data resolver.
        return SaOAuth2Util.getAccessToken(accessToken ?: getAccessToken())
    }

    @JvmStatic
    @JvmOverloads
    fun getClientTokenModel(clientToken: String? = null): ClientTokenModel? {
        return SaOAuth2Util.getClientToken(clientToken ?: getClientToken())
    }

    @JvmStatic
    fun revokeAccessToken() {
        getAccessTokenModel()?.let {
            revokeAccessToken(it.clientId, it.loginId)
        }
    }

    @JvmStatic
    fun revokeAccessToken(clientId: String?, loginId: Any?) {
        // The access token is revoked through the client and login index, then the login id is
        // logged out under the client id, the same pair AuthGlobalFilter uses to look up the login
        // token.
        SaOAuth2Util.revokeAccessTokenByIndex(clientId, loginId)
        StpUtil.logout(loginId, clientId)
    }

    @JvmStatic
    fun revokeClientToken() {
        getClientTokenModel()?.let {
            revokeClientToken(it.clientId)
        }
    }

    @JvmStatic
    fun revokeClientToken(clientId: String?) {
        SaOAuth2Util.revokeClientTokenByIndex(clientId)
    }

    @JvmStatic
    fun revokeRefreshToken() {
        getAccessTokenModel()?.let {
            revokeRefreshToken(it.clientId, it.loginId)
        }
    }

    @JvmStatic
    fun revokeRefreshToken(clientId: String?, loginId: Any?) {
        SaOAuth2Util.revokeRefreshTokenByIndex(clientId, loginId)
    }

}
