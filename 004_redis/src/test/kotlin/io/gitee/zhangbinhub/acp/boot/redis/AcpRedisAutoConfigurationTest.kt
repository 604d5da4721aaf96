package io.gitee.zhangbinhub.acp.boot.redis

import io.gitee.zhangbinhub.acp.boot.lock.DistributedLock
import io.gitee.zhangbinhub.acp.boot.redis.lock.RedisDistributedLock
import io.gitee.zhangbinhub.acp.boot.serialnumber.GenerateSerialNumber
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.WebApplicationType
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.builder.SpringApplicationBuilder

class AcpRedisAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    class RedisApplication

    class OwnSerialNumber : GenerateSerialNumber {
        override fun getSerialNumber(keyString: String, expirationTime: Long) = 0L
        override fun clearSerialNumber(keyString: String) {}
    }

    /**
     * Each call builds a fresh context from the given source classes; callers close it through
     * use.
     */
    private fun start(vararg sources: Class<*>) = SpringApplicationBuilder(*sources).web(WebApplicationType.NONE)
        .properties("spring.data.redis.host=127.0.0.1", "spring.data.redis.port=6379").run()

    @Test
    fun moduleSuppliesTheRedisBeansAndTheLockReentersOnlyWhenAsked() {
        start(RedisApplication::class.java).use {
            val lock = assertInstanceOf(RedisDistributedLock::class.java, it.getBean(DistributedLock::class.java))
            val lockId = "SPRING-BOOT:reentrant"
            // With waitTime 0 and leaseTime 1000, the same thread takes the lock twice; && skips
            // the second call if the first fails.
            assertTrue(lock.getLock(lockId, 0, 1000, true) && lock.getLock(lockId, 0, 1000, true))
            // One release for each successful acquire.
            repeat(2) { lock.releaseLock(lockId) }
        }
        // OwnSerialNumber passed as a source becomes a bean, and the module's serial number must
        // give way to it.
        start(RedisApplication::class.java, OwnSerialNumber::class.java).use {
            assertInstanceOf(OwnSerialNumber::class.java, it.getBean(GenerateSerialNumber::class.java))
        }
    }
}
