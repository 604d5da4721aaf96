package io.gitee.zhangbinhub.acp.boot.lock

/**
 * 分布式锁
 */
interface DistributedLock {

    /**
     * 获取锁
     *
     * @param lockId    锁 ID
     * @param waitTime  等待时间（毫秒）
     * @param leaseTime 持有时间（毫秒），到期自动释放
     * @param reentrant 是否可重入
     * @return 是否获取成功
     */
    fun getLock(lockId: String, waitTime: Long, leaseTime: Long, reentrant: Boolean): Boolean

    /**
     * 释放锁
     *
     * @param lockId 锁 ID
     */
    fun releaseLock(lockId: String)
}
