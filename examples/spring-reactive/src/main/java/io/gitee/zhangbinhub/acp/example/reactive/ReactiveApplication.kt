package io.gitee.zhangbinhub.acp.example.reactive

import io.gitee.zhangbinhub.acp.cloud.resource.server.annotation.AcpCloudResourceServerApplication
import org.springframework.boot.runApplication

/**
 * The smallest Spring Boot WebFlux application that loads 001_boot, run as the Sa-Token resource server (005/006).
 */
@AcpCloudResourceServerApplication
class ReactiveApplication

fun main(args: Array<String>) {
    runApplication<ReactiveApplication>(*args)
}
