package io.gitee.zhangbinhub.acp.boot.exceptions

/**
 * Web 异常处理器：AcpBootGlobalFilter 按 bean 的 index 顺序取第一个 identify 为 true 的处理器
 */
interface AcpWebExceptionHandler {

    /**
     * @param ex 异常
     * @return 是否由本处理器处理
     */
    fun identify(ex: Throwable?): Boolean

    /**
     * @param ex 异常
     * @return 错误响应，null 时按 500 处理
     */
    fun handle(ex: Throwable?): ErrorResult?
}
