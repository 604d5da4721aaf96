/*
 * Stand-in for the maker's core library (stubs/core), written from the parts' calls only: a logger over slf4j.
 */
package io.gitee.zhangbinhub.acp.core.common.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 日志工具，按类名取 slf4j 日志
 *
 * @param className 日志名（调用者类名）
 * @param stackIndex 调用者在调用栈中的位置
 */
class LogFactory private constructor(className: String, @Suppress("unused") private val stackIndex: Int) {

    private val logger: Logger = LoggerFactory.getLogger(className)

    fun info(message: String?) = logger.info(message)

    /**
     * variables 是格式 {} 的参数
     */
    fun info(message: String?, variables: Array<out Any?>) = logger.info(message, *variables)

    fun info(message: String?, t: Throwable?) = logger.info(message, t)

    fun debug(message: String?) = logger.debug(message)

    fun debug(message: String?, variables: Array<out Any?>) = logger.debug(message, *variables)

    fun debug(message: String?, t: Throwable?) = logger.debug(message, t)

    fun warn(message: String?) = logger.warn(message)

    fun warn(message: String?, variables: Array<out Any?>) = logger.warn(message, *variables)

    fun warn(message: String?, t: Throwable?) = logger.warn(message, t)

    fun error(message: String?) = logger.error(message)

    fun error(message: String?, variables: Array<out Any?>) = logger.error(message, *variables)

    fun error(message: String?, t: Throwable?) = logger.error(message, t)

    fun trace(message: String?) = logger.trace(message)

    fun trace(message: String?, variables: Array<out Any?>) = logger.trace(message, *variables)

    fun trace(message: String?, t: Throwable?) = logger.trace(message, t)

    companion object {
        @JvmStatic
        fun getInstance(className: String, stackIndex: Int): LogFactory = LogFactory(className, stackIndex)

        @JvmStatic
        fun getInstance(clazz: Class<*>): LogFactory = LogFactory(clazz.name, 0)
    }
}
