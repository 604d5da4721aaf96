/*
 * Logs one line during startup; order 1 places it after the system initialization of order
 * Int.MIN_VALUE, as ServletApplicationTest checks.
 */
package io.gitee.zhangbinhub.acp.example.servlet

import io.gitee.zhangbinhub.acp.boot.init.AcpInitialization
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.springframework.stereotype.Component

@Component
class ExampleInitialization(private val logAdapter: LogAdapter) : AcpInitialization {
    override fun getName() = "Example Initialization"

    override fun getOrder() = 1

    override fun doInit() {
        logAdapter.info("example initialization done")
    }
}
