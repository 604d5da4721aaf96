/*
 * Bundles @AcpCloudAtomApplication and @EnableAcpResourceServer, so one annotation applies both.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.annotation

import io.gitee.zhangbinhub.acp.cloud.annotation.AcpCloudAtomApplication

import java.lang.annotation.Inherited

@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
@Inherited
@AcpCloudAtomApplication
@EnableAcpResourceServer
annotation class AcpCloudResourceServerApplication
