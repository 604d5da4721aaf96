/*
 * Turns Sa-Token exceptions into HTTP error results. identify accepts only SaTokenException
 * instances. handle then picks a status by subtype. OAuth2 and not-logged-in errors give 401 with
 * a fixed message, and missing permissions give 403 with the exception's message. Any other
 * Sa-Token error gives 401 with its own message.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.exceptions

import cn.dev33.satoken.exception.NotLoginException
import cn.dev33.satoken.exception.NotPermissionException
import cn.dev33.satoken.exception.SaTokenException
import cn.dev33.satoken.oauth2.exception.SaOAuth2Exception
import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.springframework.core.Ordered
import org.springframework.http.HttpStatus

class AcpCloudResourceServerWebExceptionHandler : AcpWebExceptionHandler {

    override fun getOrder(): Int {
        // Sorts just ahead of a handler at the lowest precedence, so handlers with smaller order
        // values are tried first.
        return Ordered.LOWEST_PRECEDENCE - 1
    }

    override fun identify(ex: Throwable?): Boolean {
        return ex is SaTokenException
    }

    override fun handle(ex: Throwable?): ErrorResult {
        // The specific subclasses must be matched before SaTokenException, or they would all fall
        // into the generic 401 branch.
        return when (ex) {
            is SaOAuth2Exception -> {
                PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, "token 无效")
            }

            is NotLoginException -> {
                PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, "token 无效")
            }

            is NotPermissionException -> {
                PackageTools.buildErrorResult(HttpStatus.FORBIDDEN, ex.message)
            }

            is SaTokenException -> {
                PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, ex.message)
            }

            else -> {
                // Reached only for a non-Sa-Token throwable or null; ex?.message keeps a null
                // input from throwing here.
                PackageTools.buildErrorResult(HttpStatus.INTERNAL_SERVER_ERROR, ex?.message)
            }
        }
    }

}
