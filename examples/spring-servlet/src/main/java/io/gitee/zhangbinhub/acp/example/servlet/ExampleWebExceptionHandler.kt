/*
 * identify claims only WebException, and handle turns it into an ErrorResult with that exception's
 * status and message; for example, 409 with "web failure" in the servlet test.
 */
package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.exceptions.WebException
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.springframework.stereotype.Component

/**
 * Answers a WebException with its own status and message.
 */
@Component
class ExampleWebExceptionHandler : AcpWebExceptionHandler {
    override fun getOrder() = 0

    override fun identify(ex: Throwable?) = ex is WebException

    /**
     * The unchecked cast holds only when identify accepted this exception first.
     */
    override fun handle(ex: Throwable?): ErrorResult =
        (ex as WebException).let { PackageTools.buildErrorResult(it.httpStatus, it.message) }
}
