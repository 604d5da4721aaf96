package io.gitee.zhangbinhub.acp.boot.init

/**
 * Acp系统初始化操作
 */
interface AcpInitialization {

    /**
     * 此初始化操作的名字
     * @return 名字
     */
    fun getName(): String

    /**
     * Lower values run earlier, because the startup listener sorts in ascending order.
     */
    fun getOrder(): Int

    /**
     * 实现初始化操作
     */
    fun doInit()
}
