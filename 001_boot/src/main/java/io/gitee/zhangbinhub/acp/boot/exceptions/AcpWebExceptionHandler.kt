package io.gitee.zhangbinhub.acp.boot.exceptions

import org.springframework.core.Ordered

/**
 * 自定义异常处理：the exception handlers try the beans in ascending [getOrder], and the first one whose
 * [identify] matches answers with [handle]; a null result falls back to 500 with the exception message.
 */
interface AcpWebExceptionHandler : Ordered {

    /**
     * @param ex 异常
     * @return 是否由此处理器处理
     */
    fun identify(ex: Throwable?): Boolean

    /**
     * @param ex 异常
     * @return 返回的 HTTP 状态和错误信息
     */
    fun handle(ex: Throwable?): ErrorResult?
}
