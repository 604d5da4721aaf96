package io.gitee.zhangbinhub.acp.boot.tools

import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo
import io.gitee.zhangbinhub.acp.core.common.CommonTools

/**
 * <p>
 * PackageTools
 * </p>
 *
 */
object PackageTools {

    /**
     * @param httpStatus HTTP状态枚举
     * @param detail     异常明细
     * @return ErrorResult 返回错误信息
     */
    @JvmStatic
    fun buildErrorResult(httpStatus: HttpStatus, detail: String?): ErrorResult {
        val msg = if (CommonTools.isNullStr(detail)) {
            httpStatus.name
        } else {
            detail
        }
        return ErrorResult(
                httpStatus, ErrorVo(httpStatus.value(), httpStatus.name, msg)
        )
    }

    /**
     * @param httpStatusCode HTTP状态代码
     * @param detail         异常明细
     * @return ErrorResult 返回错误信息
     */
    @JvmStatic
    fun buildErrorResult(httpStatusCode: Int, detail: String?): ErrorResult {
        return buildErrorResult(HttpStatus.valueOf(httpStatusCode), detail)
    }

}
