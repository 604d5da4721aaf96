/*
 * Registers the Redis-based serial-number and distributed-lock beans, each only when the
 * application defines no bean of that interface, so a custom implementation takes precedence.
 */
package io.gitee.zhangbinhub.acp.boot.redis

import io.gitee.zhangbinhub.acp.boot.AcpBootLogAutoConfiguration
import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.redis.lock.RedisDistributedLock
import io.gitee.zhangbinhub.acp.boot.redis.serialnumber.RedisGenerateSerialNumber
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import org.redisson.api.RedissonClient
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean

/**
 * Runs after the log auto-configuration so that the LogAdapter needed by the lock bean is already
 * available.
 */
@AutoConfiguration(after = [AcpBootLogAutoConfiguration::class])
class AcpRedisAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(GenerateSerialNumber::class)
    fun redisGenerateSerialNumber(redissonClient: RedissonClient): GenerateSerialNumber {
        return RedisGenerateSerialNumber(redissonClient)
    }

    @Bean
    @ConditionalOnMissingBean(DistributedLock::class)
    fun redisDistributedLock(logAdapter: LogAdapter, redissonClient: RedissonClient): DistributedLock {
        return RedisDistributedLock(logAdapter, redissonClient)
    }

}
