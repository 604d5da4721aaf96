/*
 * Supplies the example's exception handler to the boot module's global filter: identify picks the
 * exceptions it takes, and handle builds the error result.
 */
package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.noear.solon.annotation.Component

/**
 * Answers IllegalArgumentException with 400; other exceptions are left to the next handler or 500.
 */
@Component
class ExampleExceptionHandler : AcpWebExceptionHandler {
    override fun identify(ex: Throwable?): Boolean = ex is IllegalArgumentException

    /**
     * The message becomes errorDescription; AppTest expects "bad argument" from /example/error.
     */
    override fun handle(ex: Throwable?): ErrorResult = PackageTools.buildErrorResult(HttpStatus.BAD_REQUEST, ex?.message)
}
