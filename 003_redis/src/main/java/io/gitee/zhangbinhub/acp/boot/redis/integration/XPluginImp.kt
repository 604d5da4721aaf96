/*
 * Solon plugin entry that, on start, registers the redis auto-configuration class with the
 * application context so its beans get built.
 */
package io.gitee.zhangbinhub.acp.boot.redis.integration

import io.gitee.zhangbinhub.acp.boot.redis.AcpRedisAutoConfiguration
import org.noear.solon.core.AppContext
import org.noear.solon.core.Plugin

class XPluginImp : Plugin {
    override fun start(context: AppContext) {
        context.beanMake(AcpRedisAutoConfiguration::class.java)
    }
}
