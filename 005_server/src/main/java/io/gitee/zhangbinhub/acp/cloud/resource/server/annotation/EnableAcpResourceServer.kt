package io.gitee.zhangbinhub.acp.cloud.resource.server.annotation

import io.gitee.zhangbinhub.acp.cloud.resource.server.AcpCloudResourceServerAutoConfiguration

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
@Import(AcpCloudResourceServerAutoConfiguration::class)
annotation class EnableAcpResourceServer(
)
