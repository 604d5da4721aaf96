/*
 * Reads OAuth2 access and client tokens from the current request through Sa-Token's data resolver,
 * loads their stored models and revokes them. The revoke methods without arguments first find the
 * model from the request and do nothing when it is absent. They then pass its client id and login
 * id to the overloads that revoke by index.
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
        // 从 request 中读取 AccessToken
        return SaOAuth2Manager.getDataResolver().readAccessToken(SaHolder.getRequest())
    }

    @JvmStatic
    fun getClientToken(): String? {
        // 从 request 中读取 ClientToken
        return SaOAuth2Manager.getDataResolver().readClientToken(SaHolder.getRequest())
    }

    @JvmStatic
    @JvmOverloads
    fun getAccessTokenModel(accessToken: String? = null): AccessTokenModel? {
        // An explicit token wins; with null, the token read from the request is used.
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
        // Revokes the access token indexed under this client and login id. It then calls
        // StpUtil.logout for the login id, passing clientId as the second argument.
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
        // The refresh token is found through the access token model, so nothing happens when the
        // request has no valid access token.
        getAccessTokenModel()?.let {
            revokeRefreshToken(it.clientId, it.loginId)
        }
    }

    @JvmStatic
    fun revokeRefreshToken(clientId: String?, loginId: Any?) {
        SaOAuth2Util.revokeRefreshTokenByIndex(clientId, loginId)
    }

}
