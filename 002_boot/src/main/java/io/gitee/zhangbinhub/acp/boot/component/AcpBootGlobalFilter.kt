/*
 * Solon filter that stores the request's real client IP as attribute CLIENT_IP and then runs the
 * rest of the chain. Any Throwable raised downstream becomes an error response. The first handler
 * whose identify accepts it builds the result; otherwise an INTERNAL_SERVER_ERROR result carries
 * the exception message. The error is then logged, its status set and its error body rendered.
 */
package io.gitee.zhangbinhub.acp.boot.component

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.noear.solon.core.handle.Context
import org.noear.solon.core.handle.Filter
import org.noear.solon.core.handle.FilterChain

class AcpBootGlobalFilter(
    private val logAdapter: LogAdapter,
    private val acpWebExceptionHandler: List<AcpWebExceptionHandler>
) : Filter {

    override fun doFilter(ctx: Context, chain: FilterChain) {
        try {
            ctx.attrSet("CLIENT_IP", ctx.realIp())
            chain.doFilter(ctx)
        } catch (ex: Throwable) {
            // List order decides precedence when several handlers accept the same exception.
            val actHandler =
                acpWebExceptionHandler.firstOrNull { it.identify(ex) }
            val errorResult = actHandler?.handle(ex) ?: PackageTools.buildErrorResult(
                HttpStatus.INTERNAL_SERVER_ERROR, ex.message
            )
            logAdapter.error(
                "response error info [${errorResult.httpStatus}] : ${errorResult.errorVo.errorDescription}", ex
            )
            ctx.status(errorResult.httpStatus.value())
            ctx.render(errorResult.errorVo)
        }
    }
}
