/*
 * Holds the Solon CORS settings read from the acp.cors section. The field defaults stand when that
 * section is absent, and autoRefreshed updates the fields when the configuration changes at
 * runtime.
 */
package io.gitee.zhangbinhub.acp.boot.conf

import org.noear.solon.annotation.Configuration
import org.noear.solon.annotation.Inject

/**
 * 跨域配置, bound from acp.cors; optional and auto-refreshed.
 */
@Configuration
@Inject(value = "\${acp.cors}", required = false, autoRefreshed = true)
class AcpCorsConfiguration {

    var enabled: Boolean = false

    var allowedOrigins: MutableList<String> = mutableListOf()

    var allowedMethods: MutableList<String> = mutableListOf()

    var allowedHeaders: MutableList<String> = mutableListOf()

    var exposedHeaders: MutableList<String> = mutableListOf()

    var allowCredentials: Boolean = false

    var maxAge: Long = 1800

}
