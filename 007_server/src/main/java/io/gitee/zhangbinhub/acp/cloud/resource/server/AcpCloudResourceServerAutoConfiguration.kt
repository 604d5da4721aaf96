/*
 * Sets up a Solon application as a Sa-Token OAuth2 resource server. It registers the exception
 * handler, the permission component, Redisson-backed token storage, a JDK/Base64 serializer and a
 * global filter, then builds the interceptor that guards every path. The interceptor skips the
 * paths built by permitAllPath and, for every other non-OPTIONS request, demands a valid access
 * token, client token or both, after adding security response headers. Several beans work by
 * changing Sa-Token's global singletons (SaManager, SaAnnotationStrategy, SaStrategy) as a side
 * effect of being created, not through the object they return.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server

import cn.dev33.satoken.SaManager
import cn.dev33.satoken.context.SaHolder
import cn.dev33.satoken.dao.SaTokenDao
import cn.dev33.satoken.dao.SaTokenDaoForRedisson
import cn.dev33.satoken.error.SaErrorCode
import cn.dev33.satoken.exception.BackResultException
import cn.dev33.satoken.exception.NotLoginException
import cn.dev33.satoken.`fun`.strategy.SaCorsHandleFunction
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckAccessTokenHandler
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckClientIdSecretHandler
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckClientTokenHandler
import cn.dev33.satoken.oauth2.consts.SaOAuth2Consts
import cn.dev33.satoken.oauth2.template.SaOAuth2Util
import cn.dev33.satoken.router.SaHttpMethod
import cn.dev33.satoken.router.SaRouter
import cn.dev33.satoken.serializer.impl.SaSerializerTemplateForJdkUseBase64
import cn.dev33.satoken.solon.integration.SaTokenInterceptor
import cn.dev33.satoken.stp.StpUtil
import cn.dev33.satoken.strategy.SaAnnotationStrategy
import cn.dev33.satoken.strategy.SaStrategy

import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.cloud.resource.server.component.AuthGlobalFilter
import io.gitee.zhangbinhub.acp.cloud.resource.server.component.AuthPermission
import io.gitee.zhangbinhub.acp.cloud.resource.server.conf.AcpCloudResourceServerConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.exceptions.AcpCloudResourceServerWebExceptionHandler
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools
import io.gitee.zhangbinhub.acp.core.common.CommonTools
import io.gitee.zhangbinhub.acp.core.common.log.LogFactory

import org.noear.solon.Solon
import org.noear.solon.annotation.Bean
import org.noear.solon.annotation.Configuration
import org.noear.solon.annotation.Import
import org.noear.solon.annotation.Inject
import org.redisson.api.RedissonClient

@Configuration
@Import(AcpCloudResourceServerConfiguration::class)
class AcpCloudResourceServerAutoConfiguration {
    private val log = LogFactory.getInstance(javaClass)

    @Bean
    fun acpCloudResourceServerExceptionHandler(): AcpWebExceptionHandler {
        return AcpCloudResourceServerWebExceptionHandler()
    }

    @Bean
    fun authPermission(): AuthPermission {
        return AuthPermission()
    }

    /**
     * 注入自定义的 SaTokenDao 实现
     */
    @Bean
    fun saTokenDao(@Inject redissonClient: RedissonClient): SaTokenDao {
        // Sa-Token reads and writes its token and session data through the injected RedissonClient
        // instead of its default store.
        return SaTokenDaoForRedisson(redissonClient)
    }

    /**
     * 使用 jdk 原生序列化方式
     */
    @Bean
    fun saTokenSerializer() {
        // The method returns Unit; the container calling it matters only for the side effect of
        // replacing the process-wide serializer on SaManager.
        SaManager.setSaSerializerTemplate(SaSerializerTemplateForJdkUseBase64())
    }

    /**
     * The negative index sets this filter's place relative to other ordered Solon beans, so
     * changing it moves where the filter runs in the chain.
     */
    @Bean(index = -103)
    fun authGlobalFilter(): AuthGlobalFilter {
        return AuthGlobalFilter()
    }

    @Bean
    fun saTokenInterceptor(
        @Inject acpCloudResourceServerConfiguration: AcpCloudResourceServerConfiguration,
        @Inject acpCorsConfiguration: AcpCorsConfiguration
    ): SaTokenInterceptor {
        val interceptor = SaTokenInterceptor()
        val permitAll = permitAllPath(acpCloudResourceServerConfiguration)
        // Each excluded path is logged once at startup, before the context-path prefix is stripped
        // off.
        permitAll.forEach { uri -> log.info("permitAll uri: $uri") }
        // Paths in the exclude list skip setAuth entirely. OPTIONS is not matched below, so CORS
        // preflight requests pass without a token. Sa-Token matches the path that Solon's context-path
        // filter has already stripped (Solon keeps the context path as "/api/"), so the entries lose it too.
        interceptor.addInclude("/**")
            .setExcludeList(permitAll.map { it.replaceFirst(Solon.cfg().serverContextPath() + "/", "/") }).setAuth { _ ->
            SaRouter.notMatch(
                SaHttpMethod.OPTIONS
            ).match("/**", { _ ->
                val accessToken = TokenTools.getAccessTokenModel()
                // Both tokens are read, so a request may carry either kind or both. With only a
                // client token, the access-token branch is skipped, the client token is checked,
                // and the final guard passes. With neither token, the guard at the end throws.
                val clientToken = TokenTools.getClientTokenModel()
                if (accessToken != null) {
                    // The OAuth2 access token is validated first. The login check then also
                    // requires the Sa-Token login session behind it to be valid.
                    SaOAuth2Util.checkAccessToken(accessToken.accessToken)
                    try {
                        StpUtil.checkLogin()
                    } catch (e: NotLoginException) {
                        // Any login failure is rethrown as the same INVALID_TOKEN error with
                        // CODE_11012 that a missing token gets, so callers see a single error
                        // shape.
                        throw NotLoginException("token 无效", "", NotLoginException.INVALID_TOKEN).setCode(SaErrorCode.CODE_11012)
                    }
                }
                if (clientToken != null) {
                    SaOAuth2Util.checkClientToken(clientToken.clientToken)
                }
                if (accessToken == null && clientToken == null) {
                    throw NotLoginException("token 无效", "", NotLoginException.INVALID_TOKEN).setCode(SaErrorCode.CODE_11012)
                }
            })
        }.setBeforeAuth { _ ->
            SaHolder.getResponse().setHeader("X-Frame-Options", "SAMEORIGIN")
                .setHeader("X-XSS-Protection", "1; mode=block").setHeader("X-Content-Type-Options", "nosniff")
        }
        // These registrations are made on the global annotation strategy, and they enable the
        // OAuth2 check annotations on handlers. They run each time this bean method runs.
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckAccessTokenHandler())
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckClientIdSecretHandler())
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckClientTokenHandler())

        // When CORS is disabled, Sa-Token's existing corsHandle strategy is left as it is.
        if (acpCorsConfiguration.enabled) {
            SaStrategy.instance.corsHandle = saCorsHandleFunction(acpCorsConfiguration)
        }
        return interceptor
    }

    private fun saCorsHandleFunction(acpCorsConfiguration: AcpCorsConfiguration): SaCorsHandleFunction {
        return SaCorsHandleFunction { request, response, storage ->
            val origin = request.getHeader("Origin")
            // A request without an Origin header gets no CORS headers at all and continues
            // normally.
            if (CommonTools.isNullStr(origin)) {
                return@SaCorsHandleFunction
            }
            response.setHeader("Access-Control-Max-Age", acpCorsConfiguration.maxAge.toString())
            if (acpCorsConfiguration.allowCredentials) {
                response.setHeader("Access-Control-Allow-Credentials", "true")
            }
            // An empty configured list is sent as the wildcard "*"; otherwise the entries are
            // joined with commas. The same rule applies to headers and exposed headers below.
            if (acpCorsConfiguration.allowedMethods.isEmpty()) {
                response.setHeader("Access-Control-Allow-Methods", "*")
            } else {
                response.setHeader(
                    "Access-Control-Allow-Methods",
                    acpCorsConfiguration.allowedMethods.joinToString(",")
                )
            }
            if (acpCorsConfiguration.allowedHeaders.isEmpty()) {
                response.setHeader("Access-Control-Allow-Headers", "*")
            } else {
                response.setHeader(
                    "Access-Control-Allow-Headers",
                    acpCorsConfiguration.allowedHeaders.joinToString(",")
                )
            }
            if (acpCorsConfiguration.exposedHeaders.isEmpty()) {
                response.setHeader("Access-Control-Expose-Headers", "*")
            } else {
                response.setHeader(
                    "Access-Control-Expose-Headers",
                    acpCorsConfiguration.exposedHeaders.joinToString(",")
                )
            }
            // The request's own Origin is echoed back, never "*". For example, allowedOrigins
            // ["*"] with Origin "x" yields Access-Control-Allow-Origin: x. An origin that is not
            // listed aborts the request with a BackResultException.
            if (acpCorsConfiguration.allowedOrigins.contains("*") || acpCorsConfiguration.allowedOrigins.contains(
                    origin
                )
            ) {
                response.setHeader("Access-Control-Allow-Origin", origin)
            } else {
                throw BackResultException("Invalid CORS request")
            }
        }
    }

    companion object {
        /**
         * Every entry except the monitor and healthz paths is prefixed with the context path. The
         * saTokenInterceptor bean then removes that prefix plus "/". For example, with context
         * path "/api/", "/api/" + "/error" gives "/api//error", and replaceFirst("/api//", "/")
         * turns it back into "/error". The unprefixed entries do not contain that prefix and stay
         * unchanged.
         */
        fun permitAllPath(acpCloudResourceServerConfiguration: AcpCloudResourceServerConfiguration): List<String> {
            val list = ArrayList<String>()
            list.add(Solon.cfg().serverContextPath() + "/error")
            list.add(Solon.cfg().serverContextPath() + "/favicon.ico")
            list.add(Solon.cfg().serverContextPath() + "/swagger/**")
            list.add(Solon.cfg().serverContextPath() + "/swagger-resources")
            list.add(Solon.cfg().serverContextPath() + "/v3/api-docs/**")
            list.add(Solon.cfg().serverContextPath() + "/doc.html")
            list.add(Solon.cfg().serverContextPath() + "/webjars/**")
            list.add("/solon-admin/api/monitor/data")
            list.add("/healthz")
            // The Sa-Token OAuth2 endpoints (authorize, token, refresh, revoke, client_token,
            // doLogin, doConfirm) must be reachable without a token, because they are how tokens
            // are obtained.
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.authorize)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.token)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.refresh)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.revoke)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.client_token)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.doLogin)
            list.add(Solon.cfg().serverContextPath() + SaOAuth2Consts.Api.doConfirm)
            // Configured paths are joined to the context path directly, so each one needs its own
            // leading "/". A repeated path simply appears twice in the list.
            acpCloudResourceServerConfiguration.permitAllPath.forEach { path: String ->
                list.add(
                    Solon.cfg().serverContextPath() + path
                )
            }
            list.add(Solon.cfg().serverContextPath() + "/open/**")
            return list
        }
    }
}
