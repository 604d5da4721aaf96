/*
 * Checks that the application's own DistributedLock and GenerateSerialNumber components are the
 * only beans of those types, so the redis module adds no second one. The stubs grant every lock
 * and return 1 for every serial number.
 */
package io.gitee.zhangbinhub.acp.boot.redis.rules

import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.noear.solon.Solon
import org.noear.solon.annotation.Component

@Component
class OwnDistributedLock : DistributedLock {
    override fun getLock(lockId: String, waitTime: Long, leaseTime: Long, reentrant: Boolean) = true
    override fun releaseLock(lockId: String) {}
}

@Component
class OwnGenerateSerialNumber : GenerateSerialNumber {
    override fun getSerialNumber(keyString: String, expirationTime: Long) = 1L
    override fun clearSerialNumber(keyString: String) {}
}

@org.noear.solon.test.SolonTest(args = ["--acp.redis.config={singleServerConfig: {address: 'redis://127.0.0.1:6379'}}"])
class AcpRedisRulesTest {
    @Test
    fun applicationBeansTakePrecedence() {
        // single() fails if the module registered its own bean beside the application's.
        assertTrue(Solon.context().getBeansOfType(DistributedLock::class.java).single() is OwnDistributedLock)
        assertTrue(Solon.context().getBeansOfType(GenerateSerialNumber::class.java).single() is OwnGenerateSerialNumber)
    }
}
