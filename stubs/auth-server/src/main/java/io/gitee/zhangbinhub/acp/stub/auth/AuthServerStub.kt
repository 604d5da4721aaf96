/**
 * Stand-in for the sign-in service (the OAuth2 authorization server), which this project does not
 * rebuild. A command that writes Sa-Token tokens into the Redis the resource servers read, with the
 * same DAO (SaTokenDaoForRedisson) and serializer (SaSerializerTemplateForJdkUseBase64) as 006_server
 * and 007_server, through Sa-Token's own OAuth2 API, and prints the token on one line:
 *
 *     access <clientId> <loginId> [permission,...] [role,...]   logs the login in for the client and
 *                                                               issues an access token for it, with
 *                                                               "permissions" and "roles" in its extra data
 *                                                               (the refresh token goes to stderr)
 *     client <clientId> [scope,...]                             issues a client token for the client
 *
 * Redis is taken from the setting `-Dredis.address` (default redis://127.0.0.1:6379).
 */
package io.gitee.zhangbinhub.acp.stub.auth

import cn.dev33.satoken.SaManager
import cn.dev33.satoken.dao.SaTokenDaoForRedisson
import cn.dev33.satoken.oauth2.SaOAuth2Manager
import cn.dev33.satoken.oauth2.data.model.loader.SaClientModel
import cn.dev33.satoken.oauth2.data.model.request.RequestAuthModel
import cn.dev33.satoken.serializer.impl.SaSerializerTemplateForJdkUseBase64
import cn.dev33.satoken.stp.StpUtil
import cn.dev33.satoken.stp.parameter.SaLoginParameter
import org.redisson.Redisson
import org.redisson.config.Config
import kotlin.system.exitProcess

private fun list(arg: String?): MutableList<String> =
    arg?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()

fun main(args: Array<String>) {
    if (args.size < 2 || (args[0] != "access" || args.size < 3) && args[0] != "client") {
        System.err.println("usage: access <clientId> <loginId> [permission,...] [role,...] | client <clientId> [scope,...]")
        exitProcess(2)
    }
    val config = Config()
    config.useSingleServer().address = System.getProperty("redis.address", "redis://127.0.0.1:6379")
    val redissonClient = Redisson.create(config)
    try {
        SaManager.setSaTokenDao(SaTokenDaoForRedisson(redissonClient))
        SaManager.setSaSerializerTemplate(SaSerializerTemplateForJdkUseBase64())
        val clientId = args[1]
        SaOAuth2Manager.getServerConfig().addClient(SaClientModel().setClientId(clientId))
        if (args[0] == "access") {
            val loginId = args[2]
            // The login session is kept per client (device type = clientId): the resource servers
            // look it up with StpUtil.getTokenValueByLoginId(loginId, clientId).
            StpUtil.createLoginSession(loginId, SaLoginParameter().setDeviceType(clientId))
            val at = SaOAuth2Manager.getDataGenerate().generateAccessToken(
                RequestAuthModel().setClientId(clientId).setLoginId(loginId).setScopes(mutableListOf()), true
            ) {
                it.extraData = mutableMapOf<String, Any>(
                    "permissions" to list(args.getOrNull(3)),
                    "roles" to list(args.getOrNull(4))
                )
            }
            System.err.println("refresh_token: ${at.refreshToken}")
            println(at.accessToken)
        } else {
            println(SaOAuth2Manager.getDataGenerate().generateClientToken(clientId, list(args.getOrNull(2))).clientToken)
        }
    } finally {
        redissonClient.shutdown()
    }
}
