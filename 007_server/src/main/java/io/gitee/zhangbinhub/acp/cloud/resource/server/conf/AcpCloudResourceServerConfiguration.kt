/*
 * Holds resource-server settings bound from properties under the acp.cloud.resource-server prefix.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.conf

import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant.PROPERTIES_PREFIX

import org.noear.solon.annotation.Configuration
import org.noear.solon.annotation.Inject

/**
 * Binding is optional and refreshed at runtime, so permitAllPath stays empty when nothing is
 * configured.
 */
@Configuration
@Inject(value = "\${${PROPERTIES_PREFIX}}", required = false, autoRefreshed = true)
class AcpCloudResourceServerConfiguration {

    /**
     * 放行的接口
     */
    var permitAllPath: MutableList<String> = mutableListOf()

}
