package io.gitee.zhangbinhub.acp.boot.tools

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo
import io.gitee.zhangbinhub.acp.core.common.CommonTools
import org.springframework.http.HttpStatus

/**
 * <p>
 * PackageTools
 * </p>
 *
 */
object PackageTools {

    /**
     * @param httpStatus HTTP状态枚举
     * @param detail     异常明细，为空时取状态名
     * @return ErrorResult 返回错误信息
     */
    @JvmStatic
    fun buildErrorResult(httpStatus: HttpStatus, detail: String?): ErrorResult {
        val msg = if (CommonTools.isNullStr(detail)) {
            httpStatus.name
        } else {
            detail
        }
        return ErrorResult(httpStatus, ErrorVo(httpStatus.value(), httpStatus.name, msg))
    }

    /**
     * The first handler whose identify() matches answers, so list order decides. If none matches, or
     * the match returns null, the result is a 500 carrying the exception message.
     */
    @JvmStatic
    fun buildErrorResult(acpWebExceptionHandler: List<AcpWebExceptionHandler>, ex: Throwable): ErrorResult =
        acpWebExceptionHandler.firstOrNull { it.identify(ex) }?.handle(ex)
            ?: buildErrorResult(HttpStatus.INTERNAL_SERVER_ERROR, ex.message)

}
