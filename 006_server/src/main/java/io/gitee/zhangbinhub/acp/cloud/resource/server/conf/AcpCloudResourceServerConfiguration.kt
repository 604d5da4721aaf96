package io.gitee.zhangbinhub.acp.cloud.resource.server.conf

import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant
import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Bound from properties under acp.cloud.resource-server. The client id and secret guard the actuator
 * paths with HTTP Basic; AcpCloudResourceServerEnvironmentPostProcessor gives them their defaults.
 */
@ConfigurationProperties(prefix = AcpCloudResourceServerConstant.PROPERTIES_PREFIX)
class AcpCloudResourceServerConfiguration {

    /**
     * 放行的接口
     */
    var permitAllPath: MutableList<String> = mutableListOf()

    /**
     * 资源服务唯一ID
     */
    var clientId: String = ""

    /**
     * 资源服务接入密钥
     */
    var clientSecret: String = ""

}
