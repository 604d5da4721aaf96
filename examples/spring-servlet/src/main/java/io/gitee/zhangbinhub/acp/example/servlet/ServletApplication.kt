package io.gitee.zhangbinhub.acp.example.servlet

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * The smallest Spring Boot MVC application that loads 001_boot and 004_redis.
 */
@SpringBootApplication
class ServletApplication

fun main(args: Array<String>) {
    runApplication<ServletApplication>(*args)
}
