/*
 * Filter that runs before later handlers so Sa-Token login checks see the login token tied to the
 * OAuth2 access token of the request.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.component

import cn.dev33.satoken.stp.StpUtil

import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools

import org.noear.solon.core.handle.Context
import org.noear.solon.core.handle.Filter
import org.noear.solon.core.handle.FilterChain

/**
 * 根据请求中的 AccessToken，将对应的登录 Token 写入当前请求存储
 */
class AuthGlobalFilter : Filter {

    override fun doFilter(ctx: Context, chain: FilterChain) {
        // Without a resolvable access token nothing is stored and the request continues unchanged.
        TokenTools.getAccessTokenModel()?.let {
            StpUtil.getStpLogic().setTokenValueToStorage(StpUtil.getTokenValueByLoginId(it.loginId, it.clientId))
        }
        // 执行下一个过滤器
        chain.doFilter(ctx)
    }

}
