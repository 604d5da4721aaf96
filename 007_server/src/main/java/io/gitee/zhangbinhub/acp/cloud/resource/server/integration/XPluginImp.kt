/*
 * Solon plugin entry point whose start creates the AcpCloudResourceServerAutoConfiguration bean in
 * the application context.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.integration

import io.gitee.zhangbinhub.acp.cloud.resource.server.AcpCloudResourceServerAutoConfiguration

import org.noear.solon.core.AppContext
import org.noear.solon.core.Plugin

class XPluginImp : Plugin {
    override fun start(context: AppContext) {
        context.beanMake(AcpCloudResourceServerAutoConfiguration::class.java)
    }
}
