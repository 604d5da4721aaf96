package io.gitee.zhangbinhub.acp.boot.integration

import io.gitee.zhangbinhub.acp.boot.AcpBootLogConfiguration
import io.gitee.zhangbinhub.acp.boot.aot.AcpRuntimeHints
import io.gitee.zhangbinhub.acp.boot.component.AcpBootGlobalFilter
import io.gitee.zhangbinhub.acp.boot.component.AcpTimerTaskSchedulerCtrl
import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.job.AcpJob
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.noear.solon.core.AppContext
import org.noear.solon.core.Plugin
import org.noear.solon.core.event.AppLoadEndEvent

class XPluginImp : Plugin {
    private var acpTimerTaskSchedulerCtrl: AcpTimerTaskSchedulerCtrl? = null

    override fun start(context: AppContext) {
        // Registers the log adapter, the CORS settings and the native-image hints when the Solon
        // plugin starts.
        context.beanMake(AcpBootLogConfiguration::class.java)
        context.beanMake(AcpCorsConfiguration::class.java)
        context.wrapAndPut(AcpRuntimeHints::class.java)
        // Once the application's beans are loaded: the global filter, outermost so it catches what
        // every later filter and handler throws, with the exception handlers in bean index order,
        // and the scheduler with the AcpJob beans keyed by bean name.
        context.lifecycle {
            val logAdapter = context.getBean(LogAdapter::class.java)
            val acpWebExceptionHandler = context.getWrapsOfType(AcpWebExceptionHandler::class.java)
                .sortedBy { it.index() }.map { it.get<AcpWebExceptionHandler>() }
            context.app().filter(Int.MIN_VALUE, AcpBootGlobalFilter(logAdapter, acpWebExceptionHandler))
            acpTimerTaskSchedulerCtrl =
                AcpTimerTaskSchedulerCtrl(logAdapter, context.getBeansMapOfType(AcpJob::class.java))
        }
        context.onEvent(AppLoadEndEvent::class.java) { acpTimerTaskSchedulerCtrl?.startSchedule() }
    }

    override fun stop() {
        acpTimerTaskSchedulerCtrl?.stopSchedule()
    }
}
