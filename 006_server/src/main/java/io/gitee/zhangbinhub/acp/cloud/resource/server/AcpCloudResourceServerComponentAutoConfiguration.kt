/*
 * Sets up the Sa-Token pieces a resource server needs and supplies helpers that the reactive
 * filter configuration calls. At construction it installs a JDK/Base64 serializer globally in
 * SaManager. It registers the web exception handler, AuthPermission and a Redisson-backed token
 * DAO as beans. Its public helpers are not beans: they build path lists prefixed with the servlet
 * context path and a CORS handler driven by AcpCorsConfiguration. It runs after the property,
 * component and exception auto-configurations.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server

import cn.dev33.satoken.SaManager
import cn.dev33.satoken.context.model.SaRequest
import cn.dev33.satoken.context.model.SaResponse
import cn.dev33.satoken.context.model.SaStorage
import cn.dev33.satoken.dao.SaTokenDao
import cn.dev33.satoken.dao.SaTokenDaoForRedisson
import cn.dev33.satoken.`fun`.strategy.SaCorsHandleFunction
import cn.dev33.satoken.oauth2.consts.SaOAuth2Consts
import cn.dev33.satoken.serializer.impl.SaSerializerTemplateForJdkUseBase64

import io.gitee.zhangbinhub.acp.boot.AcpExceptionAutoConfiguration
import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import io.gitee.zhangbinhub.acp.cloud.AcpCloudComponentAutoConfiguration
import io.gitee.zhangbinhub.acp.cloud.AcpCloudPropertiesAutoConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.component.AuthPermission
import io.gitee.zhangbinhub.acp.cloud.resource.server.conf.AcpCloudResourceServerConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.exceptions.AcpCloudResourceServerWebExceptionHandler

import org.redisson.api.RedissonClient
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.web.server.autoconfigure.ServerProperties
import org.springframework.context.annotation.Bean

@AutoConfiguration(
    after = [AcpCloudPropertiesAutoConfiguration::class, AcpCloudComponentAutoConfiguration::class, AcpExceptionAutoConfiguration::class]
)
@EnableConfigurationProperties(
    value = [AcpCloudResourceServerConfiguration::class, AcpCorsConfiguration::class]
)
class AcpCloudResourceServerComponentAutoConfiguration(
    private val acpCloudResourceServerConfiguration: AcpCloudResourceServerConfiguration,
    serverProperties: ServerProperties
) {

    /**
     * The init block runs when the class is constructed, before any of its bean methods, so the
     * serializer is already set when saTokenDao is created.
     */
    init {
        // 设置序列化器
        SaManager.setSaSerializerTemplate(SaSerializerTemplateForJdkUseBase64())
    }

    /**
     * A null or blank context path becomes "" so the prefixes below read "/error" rather than
     * "null/error"; with "/api" they read "/api/error".
     */
    private val contextPath = if (serverProperties.servlet.contextPath.isNullOrBlank()) {
        ""
    } else {
        serverProperties.servlet.contextPath
    }

    @Bean
    fun acpCloudResourceServerWebExceptionHandler(): AcpCloudResourceServerWebExceptionHandler {
        return AcpCloudResourceServerWebExceptionHandler()
    }

    @Bean
    fun authPermission(): AuthPermission {
        return AuthPermission()
    }

    @Bean
    fun saTokenDao(redissonClient: RedissonClient): SaTokenDao {
        return SaTokenDaoForRedisson(redissonClient)
    }

    fun permitAllPath(): List<String> {
        val list = mutableListOf<String>()
        list.add("$contextPath/error")
        list.add("$contextPath/favicon.ico")
        /* swagger start */
        list.add("$contextPath/swagger/**")
        list.add("$contextPath/swagger-resources")
        list.add("$contextPath/v3/api-docs/**")
        list.add("$contextPath/doc.html")
        list.add("$contextPath/webjars/**")
        /* swagger end */
        acpCloudResourceServerConfiguration.permitAllPath.forEach {
            list.add("$contextPath$it")
        }
        list.add("$contextPath/open/**")
        return list
    }

    /**
     * Sa-Token's OAuth2 endpoint paths, prefixed with the context path, so that the reactive
     * filter exempts them from the token check.
     */
    fun permitOauthApi(): List<String> {
        val list = mutableListOf<String>()
        list.add("$contextPath${SaOAuth2Consts.Api.authorize}")
        list.add("$contextPath${SaOAuth2Consts.Api.token}")
        list.add("$contextPath${SaOAuth2Consts.Api.refresh}")
        list.add("$contextPath${SaOAuth2Consts.Api.revoke}")
        list.add("$contextPath${SaOAuth2Consts.Api.client_token}")
        list.add("$contextPath${SaOAuth2Consts.Api.doLogin}")
        list.add("$contextPath${SaOAuth2Consts.Api.doConfirm}")
        return list
    }

    /**
     * This is not a bean. The reactive configuration installs it as Sa-Token's global CORS handler
     * only when CORS is enabled.
     */
    fun saCorsHandleFunction(acpCorsConfiguration: AcpCorsConfiguration): SaCorsHandleFunction {
        return SaCorsHandleFunction { req: SaRequest, res: SaResponse, _: SaStorage ->
            val origin = req.getHeader("Origin")
            // Requests without an Origin header, such as same-origin or server-to-server calls,
            // get no CORS headers at all.
            if (origin.isNullOrBlank()) {
                return@SaCorsHandleFunction
            }
            res.setHeader("Access-Control-Max-Age", "${acpCorsConfiguration.maxAge}")
            val originListed = acpCorsConfiguration.allowedOrigins.contains(origin)
            // Credentials are allowed only for origins listed explicitly; a "*" entry alone never
            // sets Allow-Credentials.
            if (acpCorsConfiguration.allowCredentials && originListed) {
                res.setHeader("Access-Control-Allow-Credentials", "true")
            }
            // An empty list is sent as "*", and otherwise the entries are joined with commas, so
            // ["GET","POST"] becomes "GET,POST". The same rule applies to headers and exposed
            // headers below.
            if (acpCorsConfiguration.allowedMethods.isEmpty()) {
                res.setHeader(
                    "Access-Control-Allow-Methods",
                    "*"
                )
            } else {
                res.setHeader(
                    "Access-Control-Allow-Methods",
                    acpCorsConfiguration.allowedMethods.joinToString(",")
                )
            }
            if (acpCorsConfiguration.allowedHeaders.isEmpty()) {
                res.setHeader(
                    "Access-Control-Allow-Headers",
                    "*"
                )
            } else {
                res.setHeader(
                    "Access-Control-Allow-Headers",
                    acpCorsConfiguration.allowedHeaders.joinToString(",")
                )
            }
            if (acpCorsConfiguration.exposedHeaders.isEmpty()) {
                res.setHeader(
                    "Access-Control-Expose-Headers",
                    "*"
                )
            } else {
                res.setHeader(
                    "Access-Control-Expose-Headers",
                    acpCorsConfiguration.exposedHeaders.joinToString(",")
                )
            }
            // The request's own origin is echoed back instead of "*". With allowedOrigins ["*"]
            // and Origin "X", the response gets Allow-Origin "X" but no Allow-Credentials, because
            // "X" is not listed.
            if (acpCorsConfiguration.allowedOrigins.contains("*")
                || originListed
            ) {
                res.setHeader("Access-Control-Allow-Origin", origin)
            }
        }
    }

}
