package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo

/**
 * 错误响应：HTTP 状态与响应体
 */
class ErrorResult(val httpStatus: HttpStatus, val errorVo: ErrorVo)
