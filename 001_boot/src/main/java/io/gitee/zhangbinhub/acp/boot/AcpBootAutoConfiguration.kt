/*
 * Registers the start-up beans, each only when the application has not defined its own: the
 * server-port reader, the system-control hook, the system initialization built from those two and
 * the log adapter, and the start-up listener. Because this configuration is ordered after the log
 * configuration, the LogAdapter that these beans take already exists.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.component.SystemControl
import io.gitee.zhangbinhub.acp.boot.init.AcpInitialization
import io.gitee.zhangbinhub.acp.boot.init.SystemInitialization
import io.gitee.zhangbinhub.acp.boot.listener.AcpApplicationStartupListener
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.ServerTools
import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.core.env.Environment

/**
 * Start-up: every [AcpInitialization] runs at ApplicationStartedEvent, [SystemInitialization] first.
 */
@AutoConfiguration(after = [AcpBootLogAutoConfiguration::class])
class AcpBootAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(ServerTools::class)
    fun serverTools(environment: Environment) = ServerTools(environment)

    @Bean
    @ConditionalOnMissingBean(SystemControl::class)
    fun systemControl() = SystemControl()

    @Bean
    @ConditionalOnMissingBean(SystemInitialization::class)
    fun systemInitialization(logAdapter: LogAdapter, serverTools: ServerTools, systemControl: SystemControl) =
        SystemInitialization(logAdapter, serverTools, systemControl)

    @Bean
    @ConditionalOnMissingBean(AcpApplicationStartupListener::class)
    fun acpApplicationStartupListener(logAdapter: LogAdapter, initializationList: ObjectProvider<AcpInitialization>) =
        AcpApplicationStartupListener(logAdapter, initializationList.orderedStream().toList())
}
