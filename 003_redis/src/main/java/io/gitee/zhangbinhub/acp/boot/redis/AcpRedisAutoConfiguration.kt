/*
 * Builds one RedissonClient from a Solon supplier bound to the redis properties key. It then hands
 * that same client to a Redis-backed serial-number generator and a Redis-backed distributed lock.
 * The generator and lock beans are made only when no other bean of their type exists, so an
 * application can supply its own, and the lock's condition also carries a priority from the
 * constants.
 */
package io.gitee.zhangbinhub.acp.boot.redis

import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.redis.constant.AcpRedisConstant.DISTRIBUTED_LOCK_COMPONENT_PRIORITY
import io.gitee.zhangbinhub.acp.boot.redis.constant.AcpRedisConstant.REDIS_PROPERTIES_PREFIX
import io.gitee.zhangbinhub.acp.boot.redis.lock.RedisDistributedLock
import io.gitee.zhangbinhub.acp.boot.redis.serialnumber.RedisGenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import org.noear.solon.annotation.Bean
import org.noear.solon.annotation.Condition
import org.noear.solon.annotation.Configuration
import org.noear.solon.annotation.Inject
import org.redisson.api.RedissonClient
import org.redisson.solon.RedissonClientOriginalSupplier

/**
 * 配置redis
 */
@Configuration
class AcpRedisAutoConfiguration {

    /**
     * 配置redis
     */
    @Bean
    fun redissonClient(@Inject("\${${REDIS_PROPERTIES_PREFIX}}") supplier: RedissonClientOriginalSupplier): RedissonClient {
        // The injection key expands to "${acp.redis}", so the supplier is bound to the properties
        // under acp.redis.
        return supplier.get()
    }

    /**
     * 配置基于redis生成流水号
     */
    @Bean
    @Condition(onMissingBean = GenerateSerialNumber::class)
    fun redisGenerateSerialNumber(@Inject redissonClient: RedissonClient): GenerateSerialNumber {
        return RedisGenerateSerialNumber(redissonClient)
    }

    /**
     * 配置基于redis的分布式锁
     */
    @Bean
    @Condition(onMissingBean = DistributedLock::class, priority = DISTRIBUTED_LOCK_COMPONENT_PRIORITY)
    fun redisDistributedLock(@Inject logAdapter: LogAdapter, @Inject redissonClient: RedissonClient): DistributedLock {
        return RedisDistributedLock(logAdapter, redissonClient)
    }
}
