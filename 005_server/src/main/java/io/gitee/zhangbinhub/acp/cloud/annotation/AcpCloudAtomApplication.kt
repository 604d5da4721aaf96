package io.gitee.zhangbinhub.acp.cloud.annotation

import org.springframework.boot.autoconfigure.SpringBootApplication
import java.lang.annotation.Inherited

/**
 * Application annotation: a class annotated with it (or with an annotation that carries it) starts
 * as a Spring Boot application.
 */
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Inherited
@SpringBootApplication
annotation class AcpCloudAtomApplication
