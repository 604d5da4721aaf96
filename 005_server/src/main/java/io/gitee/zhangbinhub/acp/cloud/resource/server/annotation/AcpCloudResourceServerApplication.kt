package io.gitee.zhangbinhub.acp.cloud.resource.server.annotation

import io.gitee.zhangbinhub.acp.cloud.annotation.AcpCloudAtomApplication

import java.lang.annotation.Inherited

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
@Inherited
@AcpCloudAtomApplication
@EnableAcpResourceServer
annotation class AcpCloudResourceServerApplication(
)
