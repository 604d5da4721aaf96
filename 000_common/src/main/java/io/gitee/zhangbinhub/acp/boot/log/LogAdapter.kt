/*
 * Declares the logging contract for five levels: info, debug, warn, error and trace. Each level
 * has three forms: a bare message, a message with variable arguments, or a message with a
 * throwable. Messages and throwables may be null.
 */
package io.gitee.zhangbinhub.acp.boot.log

/**
 * <p>
 * 日志适配器
 * </p>
 *
 */
interface LogAdapter {

    // 信息级别日志
    fun info(message: String?)

    fun info(message: String?, vararg variable: Any?)

    /**
     * Kotlin picks this overload over the vararg one when a single Throwable is passed.
     */
    fun info(message: String?, t: Throwable?)

    // 调试级别日志
    fun debug(message: String?)

    fun debug(message: String?, vararg variable: Any?)

    fun debug(message: String?, t: Throwable?)

    // 警告级别日志
    fun warn(message: String?)

    fun warn(message: String?, vararg variable: Any?)

    fun warn(message: String?, t: Throwable?)

    // 错误级别日志
    fun error(message: String?)

    fun error(message: String?, vararg variable: Any?)

    fun error(message: String?, t: Throwable?)

    // trace级别日志
    fun trace(message: String?)

    fun trace(message: String?, vararg variable: Any?)

    fun trace(message: String?, t: Throwable?)

}
