/*
 * Hands out increasing numbers per key from a Redis atomic counter, can expire the counter so the
 * sequence restarts, and deletes it on demand.
 */
package io.gitee.zhangbinhub.acp.boot.redis.serialnumber

import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import org.redisson.api.RedissonClient
import java.time.Duration

/**
 * 使用REDIS获取分布式流水号
 */
class RedisGenerateSerialNumber(private val redissonClient: RedissonClient) : GenerateSerialNumber {

    override fun getSerialNumber(keyString: String, expirationTime: Long): Long {
        val rAtomicLong = redissonClient.getAtomicLong(keyString)
        val incrementAndGet = rAtomicLong.incrementAndGet()
        if (expirationTime > 0) {
            // The TTL is set only once, so with 60000 ms, calls return 1, 2, 3 and so on until a
            // minute after the first call, then restart at 1.
            rAtomicLong.expireIfNotSet(Duration.ofMillis(expirationTime))
        }
        return incrementAndGet
    }

    override fun clearSerialNumber(keyString: String) {
        redissonClient.getAtomicLong(keyString).delete()
    }
}
