package io.gitee.zhangbinhub.acp.boot.component

/**
 * 系统控制：SystemInitialization calls [initialization] once at start-up. It does nothing itself; an
 * application that needs its own start-up step supplies its own SystemControl bean and overrides it.
 */
open class SystemControl {

    /**
     * 系统初始化
     */
    open fun initialization() {}

}
