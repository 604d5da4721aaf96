/*
 * Maps Sa-Token exceptions to HTTP error results: identify accepts only SaTokenException and its
 * subclasses, and handle picks the status and message by exception type.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.exceptions

import cn.dev33.satoken.exception.NotLoginException
import cn.dev33.satoken.exception.NotPermissionException
import cn.dev33.satoken.exception.SaTokenException
import cn.dev33.satoken.oauth2.exception.SaOAuth2Exception

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools

class AcpCloudResourceServerWebExceptionHandler : AcpWebExceptionHandler {
    override fun identify(ex: Throwable?): Boolean {
        return ex is SaTokenException
    }

    override fun handle(ex: Throwable?): ErrorResult {
        // Branch order matters: the OAuth2, not-login and permission subtypes must come before the
        // SaTokenException case, or all of them would land in that generic 401 branch. Invalid or
        // missing tokens get a fixed message, while permission failures return 403 with the
        // exception's own message.
        return when (ex) {
            is SaOAuth2Exception -> PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, "token 无效")
            is NotLoginException -> PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, "token 无效")
            is NotPermissionException -> PackageTools.buildErrorResult(HttpStatus.FORBIDDEN, ex.message)
            is SaTokenException -> PackageTools.buildErrorResult(HttpStatus.UNAUTHORIZED, ex.message)
            else -> PackageTools.buildErrorResult(HttpStatus.INTERNAL_SERVER_ERROR, ex?.message)
        }
    }
}
