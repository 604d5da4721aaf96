/*
 * Once the Spring application has started, runs every AcpInitialization bean in ascending
 * getOrder() order, logging each one before its doInit. An exception from one step stops the
 * remaining steps.
 */
package io.gitee.zhangbinhub.acp.boot.listener

import io.gitee.zhangbinhub.acp.boot.init.AcpInitialization
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.context.ApplicationListener

class AcpApplicationStartupListener(
    private val logAdapter: LogAdapter,
    private val initializationList: List<AcpInitialization>
) : ApplicationListener<ApplicationStartedEvent> {

    override fun onApplicationEvent(event: ApplicationStartedEvent) {
        // sortedBy is stable, so steps with equal order keep the order of the injected list.
        initializationList.sortedBy { it.getOrder() }
            .forEach { i ->
                logAdapter.info("start system initialization[${i.getOrder()}] : ${i.getName()}")
                i.doInit()
            }
    }
}
