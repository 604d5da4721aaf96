/*
 * Shared keys: the properties prefix and claim names for user info, permissions and roles.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.constant

object AcpCloudResourceServerConstant {

    const val PROPERTIES_PREFIX = "acp.cloud.resource-server"

    const val TOKEN_CLAIMS_USER_INFO = "userinfo"

    const val TOKEN_CLAIMS_PERMISSION = "permissions"

    const val TOKEN_CLAIMS_ROLE = "roles"

}
