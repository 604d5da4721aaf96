/*
 * Acquires and releases Redis-backed locks through Redisson, keyed by lock id, with times in
 * milliseconds; any exception is logged and becomes a false result or a silent no-op.
 */
package io.gitee.zhangbinhub.acp.boot.redis.lock

import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.redisson.api.RedissonClient
import java.util.concurrent.TimeUnit

/**
 * 使用REDIS获取分布式锁
 */
class RedisDistributedLock(private val logAdapter: LogAdapter, private val redissonClient: RedissonClient) :
    DistributedLock {

    override fun getLock(lockId: String, waitTime: Long, leaseTime: Long, reentrant: Boolean): Boolean {
        return try {
            val rlock = redissonClient.getLock(lockId)
            if (reentrant) {
                // Waits up to waitTime for the lock, and once it is held, Redisson frees it after
                // leaseTime.
                rlock.tryLock(waitTime, leaseTime, TimeUnit.MILLISECONDS)
            } else {
                // Redisson locks let the owning thread re-enter, so a non-reentrant request from
                // the holder is refused here instead of taking a nested hold.
                if (rlock.isHeldByCurrentThread) {
                    return false
                }
                rlock.tryLock(waitTime, leaseTime, TimeUnit.MILLISECONDS)
            }
        } catch (e: Exception) {
            logAdapter.error(e.message, e)
            return false
        }
    }


    override fun releaseLock(lockId: String) {
        try {
            val rlock = redissonClient.getLock(lockId)
            rlock.unlock()
        } catch (e: Exception) {
            logAdapter.error(e.message, e)
        }
    }

}
