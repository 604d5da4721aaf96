package io.gitee.zhangbinhub.acp.cloud

/**
 * Named only as an ordering point: the resource server configuration runs after it.
 */
class AcpCloudPropertiesAutoConfiguration
