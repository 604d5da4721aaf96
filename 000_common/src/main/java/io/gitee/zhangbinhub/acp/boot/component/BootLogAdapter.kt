/*
 * Adapts LogAdapter calls onto LogFactory. Each method builds a fresh LogFactory for the class
 * that called it, found from the current thread's stack trace, and forwards the message, arguments
 * or throwable at the same level. No logger is cached, so every call pays for one stack walk.
 */
package io.gitee.zhangbinhub.acp.boot.component

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.core.common.log.LogFactory

class BootLogAdapter : LogAdapter {

    private val stackIndex = 4

    private fun logInstance(): LogFactory {
        // Frames run getStackTrace at 0, this method at 1, the overriding level method at 2 and
        // its caller at 3. Index stackIndex - 1 therefore names the calling class, and adding
        // another wrapper layer would shift it.
        return LogFactory.getInstance(Thread.currentThread().stackTrace[stackIndex - 1].className, stackIndex)
    }

    override fun info(message: String?) {
        logInstance().info(message)
    }

    override fun info(message: String?, vararg variable: Any?) {
        logInstance().info(message, variable)
    }

    override fun info(message: String?, t: Throwable?) {
        logInstance().info(message, t)
    }

    override fun debug(message: String?) {
        logInstance().debug(message)
    }

    override fun debug(message: String?, vararg variable: Any?) {
        logInstance().debug(message, variable)
    }

    override fun debug(message: String?, t: Throwable?) {
        logInstance().debug(message, t)
    }

    override fun warn(message: String?) {
        logInstance().warn(message)
    }

    override fun warn(message: String?, vararg variable: Any?) {
        logInstance().warn(message, variable)
    }

    override fun warn(message: String?, t: Throwable?) {
        logInstance().warn(message, t)
    }

    override fun error(message: String?) {
        logInstance().error(message)
    }

    override fun error(message: String?, vararg variable: Any?) {
        logInstance().error(message, variable)
    }

    override fun error(message: String?, t: Throwable?) {
        logInstance().error(message, t)
    }

    override fun trace(message: String?) {
        logInstance().trace(message)
    }

    override fun trace(message: String?, vararg variable: Any?) {
        logInstance().trace(message, variable)
    }

    override fun trace(message: String?, t: Throwable?) {
        logInstance().trace(message, t)
    }

}
