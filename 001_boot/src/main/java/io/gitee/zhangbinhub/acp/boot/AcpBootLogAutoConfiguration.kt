/*
 * Registers a BootLogAdapter as the application's LogAdapter bean through Spring Boot
 * auto-configuration, unless the application already defines a LogAdapter bean of its own.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean

@AutoConfiguration
class AcpBootLogAutoConfiguration {

    /**
     * The condition matches by type, so any bean assignable to LogAdapter, including subclasses,
     * keeps this default from being created.
     */
    @Bean
    @ConditionalOnMissingBean(LogAdapter::class)
    fun logAdapter(): LogAdapter {
        return BootLogAdapter()
    }
}
