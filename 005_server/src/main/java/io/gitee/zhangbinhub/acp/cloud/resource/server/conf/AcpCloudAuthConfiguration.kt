/*
 * Holds the settings bound from acp.cloud.auth: two optional handler names that default to null,
 * plus two path lists that start empty.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.conf

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Spring Boot relaxed binding maps keys such as acp.cloud.auth.access-denied-handler onto these
 * fields.
 */
@ConfigurationProperties(prefix = "acp.cloud.auth")
class AcpCloudAuthConfiguration {
    /**
     * Spring检验未通过时的错误响应处理类
     */
    var authExceptionEntryPoint: String? = null

    /**
     * Spring鉴权未通过时的错误响应处理类
     */
    var accessDeniedHandler: String? = null

    /**
     * 资源服务允许通过的路径
     */
    var resourceServerPermitAllPath = mutableListOf<String>()

    /**
     * 资源服务鉴权路径
     */
    var resourceServerSecurityPath = mutableListOf<String>()
}
