package io.gitee.zhangbinhub.acp.boot.tools

import org.springframework.core.env.Environment

/**
 * <p>
 * 获取服务端信息
 * </p>
 *
 */
class ServerTools(private val environment: Environment) {

    /**
     * The port the web server listens on, which Spring Boot publishes as `local.server.port` once the
     * server has started; 0 when no web server runs.
     */
    fun getServerPort(): Int = environment.getProperty("local.server.port", Int::class.java, 0)

}
