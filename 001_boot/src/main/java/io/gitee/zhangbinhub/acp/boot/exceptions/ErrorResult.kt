package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo
import org.springframework.http.HttpStatus

/**
 * 错误结果：返回的 HTTP 状态及 JSON 错误体
 */
class ErrorResult(val httpStatus: HttpStatus, val errorVo: ErrorVo)
