/*
 * Startup step that runs before any other AcpInitialization, because its order is Int.MIN_VALUE
 * and the startup listener sorts in ascending order. It switches on Reactor's automatic context
 * propagation, runs SystemControl's initialization and registers a JVM shutdown hook that stops
 * all daemon services.
 */
package io.gitee.zhangbinhub.acp.boot.init

import io.gitee.zhangbinhub.acp.boot.component.SystemControl
import io.gitee.zhangbinhub.acp.boot.daemon.DaemonServiceManager
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.ServerTools
import io.gitee.zhangbinhub.acp.core.common.CoreTools
import reactor.core.publisher.Hooks

class SystemInitialization(
    private val logAdapter: LogAdapter,
    private val serverTools: ServerTools,
    private val systemControl: SystemControl
) : AcpInitialization {

    override fun getName() = "System Initialization"

    /**
     * 最高优先级
     */
    override fun getOrder() = Int.MIN_VALUE

    override fun doInit() {
        logAdapter.info("<<<<<<<<<<<<<<<<<<<< System is starting ... >>>>>>>>>>>>>>>>>>>>")
        // This is a global Reactor hook, so it affects the whole JVM and not only this application
        // context.
        Hooks.enableAutomaticContextPropagation()
        // 初始化系统
        systemControl.initialization()
        // 添加守护线程停止事件
        Runtime.getRuntime().addShutdownHook(Thread { DaemonServiceManager.stopAllService() })
        logAdapter.info("<<<<<<<<<<<<<<<<<<<< System startup completed on port ${serverTools.getServerPort()}! Default charset is ${CoreTools.getDefaultCharsetName()} >>>>>>>>>>>>>>>>>>>>")
    }
}
