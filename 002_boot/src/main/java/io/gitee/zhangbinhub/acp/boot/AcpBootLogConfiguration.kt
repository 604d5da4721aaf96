/*
 * Supplies a default LogAdapter, a new BootLogAdapter, which Solon registers only when the
 * application defines no other LogAdapter bean.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.noear.solon.annotation.Bean
import org.noear.solon.annotation.Condition
import org.noear.solon.annotation.Configuration

@Configuration
class AcpBootLogConfiguration {

    @Bean(priority = 100)
    @Condition(onMissingBean = LogAdapter::class)
    fun logAdapter(): LogAdapter {
        return BootLogAdapter()
    }
}
