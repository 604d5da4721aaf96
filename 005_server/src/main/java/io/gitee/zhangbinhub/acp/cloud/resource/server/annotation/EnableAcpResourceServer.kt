/*
 * Through Spring's @Import, registers the component and reactive resource-server configuration
 * classes on whatever class carries this annotation.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.annotation

import io.gitee.zhangbinhub.acp.cloud.resource.server.AcpCloudResourceServerComponentAutoConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.AcpCloudResourceServerReactiveAutoConfiguration

import org.springframework.context.annotation.Import

@MustBeDocumented
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
@Import(AcpCloudResourceServerComponentAutoConfiguration::class, AcpCloudResourceServerReactiveAutoConfiguration::class)
annotation class EnableAcpResourceServer
