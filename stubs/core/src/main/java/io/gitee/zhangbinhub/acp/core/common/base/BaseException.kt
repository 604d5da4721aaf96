/*
 * Stand-in for the maker's core library (stubs/core), written from the parts' calls only.
 */
package io.gitee.zhangbinhub.acp.core.common.base

/**
 * 异常基类
 */
open class BaseException(message: String?) : Exception(message)
