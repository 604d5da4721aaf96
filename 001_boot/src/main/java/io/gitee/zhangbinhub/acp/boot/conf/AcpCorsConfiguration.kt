package io.gitee.zhangbinhub.acp.boot.conf

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * 跨域配置，bound from `acp.cors.*`. Empty method and header lists mean "*"; an empty `allowedOrigins` sends no `Access-Control-Allow-Origin` at all.
 */
@ConfigurationProperties(prefix = "acp.cors")
class AcpCorsConfiguration {
    /**
     * 是否启用跨域处理
     */
    var enabled = false

    /**
     * Access-Control-Max-Age，秒
     */
    var maxAge: Long = 1800

    /**
     * 是否允许携带凭证（仅对列出的 origin）
     */
    var allowCredentials = false

    var allowedOrigins = mutableListOf<String>()

    var allowedMethods = mutableListOf<String>()

    var allowedHeaders = mutableListOf<String>()

    var exposedHeaders = mutableListOf<String>()
}
