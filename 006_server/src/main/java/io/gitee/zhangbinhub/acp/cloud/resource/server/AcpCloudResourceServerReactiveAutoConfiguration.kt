/*
 * Builds the reactive Sa-Token filter that every request passes through. For each request,
 * beforeAuth first adds the security response headers. The auth step then applies two router
 * rules: actuator paths need HTTP Basic with the configured client id and secret. Every other
 * non-OPTIONS path needs a valid access token or client token, unless it is a permit-all or OAuth2
 * path. Any error is rethrown as a SaTokenException. The bean also registers the OAuth2 annotation
 * handlers and the optional CORS handler in Sa-Token's global strategies. The path lists come from
 * the component configuration, which is why this runs after it.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server

import cn.dev33.satoken.context.SaHolder
import cn.dev33.satoken.error.SaErrorCode
import cn.dev33.satoken.exception.NotLoginException
import cn.dev33.satoken.exception.SaTokenException
import cn.dev33.satoken.httpauth.basic.SaHttpBasicUtil
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckAccessTokenHandler
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckClientIdSecretHandler
import cn.dev33.satoken.oauth2.annotation.handler.SaCheckClientTokenHandler
import cn.dev33.satoken.oauth2.template.SaOAuth2Util
import cn.dev33.satoken.reactor.filter.SaReactorFilter
import cn.dev33.satoken.router.SaHttpMethod
import cn.dev33.satoken.router.SaRouter
import cn.dev33.satoken.stp.StpUtil
import cn.dev33.satoken.strategy.SaAnnotationStrategy
import cn.dev33.satoken.strategy.SaStrategy

import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.conf.AcpCloudResourceServerConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools
import io.gitee.zhangbinhub.acp.core.common.log.LogFactory

import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.web.server.autoconfigure.ServerProperties
import org.springframework.context.annotation.Bean
import org.springframework.core.annotation.Order

@AutoConfiguration(after = [AcpCloudResourceServerComponentAutoConfiguration::class])
class AcpCloudResourceServerReactiveAutoConfiguration(
    private val acpCorsConfiguration: AcpCorsConfiguration,
    private val acpCloudResourceServerConfiguration: AcpCloudResourceServerConfiguration,
    private val acpCloudResourceServerComponentAutoConfiguration: AcpCloudResourceServerComponentAutoConfiguration,
    serverProperties: ServerProperties,
    private val webEndpointProperties: WebEndpointProperties
) {

    private val log = LogFactory.getInstance(this.javaClass)

    /**
     * Derived the same way as in the component configuration, so actuator paths and the helper
     * lists share one prefix.
     */
    private val contextPath = if (serverProperties.servlet.contextPath.isNullOrBlank()) {
        ""
    } else {
        serverProperties.servlet.contextPath
    }

    /**
     * The order constant fixes where this filter sits among other ordered filters.
     */
    @Order(AcpCloudResourceServerConstant.RESOURCE_SERVER_SECURITY_FILTER_CHAIN_ORDER)
    @Bean
    fun saReactorFilter(): SaReactorFilter {
        val filter = SaReactorFilter()
        // This loop only logs. The actual exclusion list is rebuilt inside setAuth on every
        // request.
        acpCloudResourceServerComponentAutoConfiguration.permitAllPath().forEach {
            log.info("permitAll uri: $it")
        }
        log.info("security uri: other any")
        filter
            // 拦截地址
            .addInclude(ALL_PATH)
            // 鉴权方法：每次访问进入
            .setAuth {
                // 不拦截没有跨域和访问权限
                SaRouter.notMatch(SaHttpMethod.OPTIONS)
                    // 拦截/actuator接口
                    .match(listOf("$contextPath${webEndpointProperties.basePath}", "$contextPath${webEndpointProperties.basePath}/**"))
                    // 检查是否有对应的clientId和clientSecret权限
                    .check { _ ->
                        SaHttpBasicUtil.check("${acpCloudResourceServerConfiguration.clientId}:${acpCloudResourceServerConfiguration.clientSecret}")
                    }
                // 不拦截没有跨域和访问权限
                SaRouter.notMatch(SaHttpMethod.OPTIONS)
                    // 排除/actuator接口
                    .notMatch("$contextPath${webEndpointProperties.basePath}")
                    .notMatch("$contextPath${webEndpointProperties.basePath}/**")
                    // 排除无需鉴权接口
                    .notMatch(acpCloudResourceServerComponentAutoConfiguration.permitAllPath())
                    // 排除OAuth2相关接口
                    .notMatch(acpCloudResourceServerComponentAutoConfiguration.permitOauthApi())
                    // 认证操作
                    .match(ALL_PATH) { _ ->
                        val accessToken = TokenTools.getAccessTokenModel()
                        // A request may carry an access token, a client token or both. Each one
                        // present is checked, and a failure in either aborts the request.
                        val clientToken = TokenTools.getClientTokenModel()
                        // After the access token itself validates, the login-session token for its
                        // loginId and clientId is put into request storage so that
                        // StpUtil.checkLogin checks that session. If the session is gone, the
                        // NotLoginException is replaced by an INVALID_TOKEN error with code 11012.
                        if (accessToken != null) {
                            // 校验 Access-Token
                            SaOAuth2Util.checkAccessToken(accessToken.accessToken)
                            try {
                                TokenTools.getAccessTokenModel()?.let {
                                    StpUtil.getStpLogic().setTokenValueToStorage(
                                        StpUtil.getTokenValueByLoginId(it.loginId, it.clientId)
                                    )
                                }
                                StpUtil.checkLogin()
                            } catch (e: NotLoginException) {
                                throw NotLoginException("token 无效", "", NotLoginException.INVALID_TOKEN).setCode(SaErrorCode.CODE_11012)
                            }
                        }
                        if (clientToken != null) {
                            // 校验 Client-Token
                            SaOAuth2Util.checkClientToken(clientToken.clientToken)
                        }
                        // A request with neither token gets the same INVALID_TOKEN/11012 error as
                        // a request with a dead session.
                        if (accessToken == null && clientToken == null) {
                            throw NotLoginException("token 无效", "", NotLoginException.INVALID_TOKEN).setCode(SaErrorCode.CODE_11012)
                        }
                    }
            }
            // 前置函数：每次认证函数之前执行
            .setBeforeAuth {
                // ---------- 设置一些安全响应头 ----------
                SaHolder.getResponse()
                    // 是否可以在iframe显示视图： DENY=不可以 | SAMEORIGIN=同域下可以 | ALLOW-FROM uri=指定域名下可以
                    .setHeader("X-Frame-Options", "SAMEORIGIN")
                    // 是否启用浏览器默认XSS防护： 0=禁用 | 1=启用 | 1; mode=block 启用, 并在检查到XSS攻击时，停止渲染页面
                    .setHeader("X-XSS-Protection", "1; mode=block")
                    // 禁用浏览器内容嗅探
                    .setHeader("X-Content-Type-Options", "nosniff")
            }
            // 异常处理方法：统一转为SaTokenException抛出
            .setError { e: Throwable ->
                if (e is SaTokenException) {
                    // Sa-Token errors pass through unchanged, and any other Throwable is wrapped,
                    // so downstream handling sees one exception type.
                    throw e
                } else {
                    throw SaTokenException(e)
                }
            }
        // These handlers are registered on the global SaAnnotationStrategy singleton when this
        // bean is created, which enables the OAuth2 access-token, client-id/secret and
        // client-token check annotations.
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckAccessTokenHandler())
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckClientIdSecretHandler())
        SaAnnotationStrategy.instance.registerAnnotationHandler(SaCheckClientTokenHandler())
        // 是否启用跨域
        if (acpCorsConfiguration.enabled) {
            // The global corsHandle is replaced only when CORS is enabled; otherwise Sa-Token's
            // existing handler stays in place.
            SaStrategy.instance.corsHandle =
                acpCloudResourceServerComponentAutoConfiguration.saCorsHandleFunction(acpCorsConfiguration)
        }
        return filter
    }

    companion object {
        /**
         * Used both as the filter's include pattern and as the auth rule's match pattern.
         */
        private const val ALL_PATH = "/**"
    }

}
