/*
 * Shared constants for the redis module's bean conditions and configuration key.
 */
package io.gitee.zhangbinhub.acp.boot.redis.constant

object AcpRedisConstant {
    /**
     * 分布式锁组件优先级
     */
    const val DISTRIBUTED_LOCK_COMPONENT_PRIORITY: Int = 10

    const val REDIS_PROPERTIES_PREFIX = "acp.redis"
}
