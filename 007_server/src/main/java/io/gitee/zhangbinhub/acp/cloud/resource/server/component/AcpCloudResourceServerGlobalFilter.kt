/*
 * Records the caller's real IP as a request attribute and, when an access token model is found,
 * puts that login's Sa-Token token value into request storage before continuing the chain.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.component

import cn.dev33.satoken.stp.StpUtil

import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools

import org.noear.solon.core.handle.Context
import org.noear.solon.core.handle.Filter
import org.noear.solon.core.handle.FilterChain

/**
 * 资源服务全局过滤器
 */
class AcpCloudResourceServerGlobalFilter : Filter {
    override fun doFilter(ctx: Context, chain: FilterChain) {
        ctx.attrSet("CLIENT_IP", ctx.realIp())
        // With no token model this step is skipped; otherwise the token is looked up by loginId
        // and clientId.
        TokenTools.getAccessTokenModel()?.also { accessToken ->
            StpUtil.getStpLogic().setTokenValueToStorage(StpUtil.getTokenValueByLoginId(accessToken.loginId, accessToken.clientId))
        }
        // Runs whether or not a token was found.
        chain.doFilter(ctx)
    }
}
