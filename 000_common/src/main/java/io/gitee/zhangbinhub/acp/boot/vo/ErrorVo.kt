package io.gitee.zhangbinhub.acp.boot.vo

/**
 * <p>
 * 错误视图对象。
 * </p>
 *
 */
data class ErrorVo(var code: Int = 0, var error: String? = null, var errorDescription: String? = null)
