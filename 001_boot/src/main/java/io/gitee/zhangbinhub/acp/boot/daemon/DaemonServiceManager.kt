package io.gitee.zhangbinhub.acp.boot.daemon

/**
 * 守护服务管理：SystemInitialization calls [stopAllService] from a JVM shutdown hook. The code base
 * registers no daemon service, so there is nothing for it to stop yet.
 */
object DaemonServiceManager {

    /**
     * 停止所有守护服务
     */
    @JvmStatic
    fun stopAllService() {}

}
