package io.gitee.zhangbinhub.acp.cloud.resource.server.constant

object AcpCloudResourceServerConstant {

    const val RESOURCE_SERVER_SECURITY_FILTER_CHAIN_ORDER = -100
    const val PROPERTIES_PREFIX = "acp.cloud.resource-server"
    const val CLIENT_ID = "acp_cloud_resource_server_client_id"
    const val CLIENT_SECRET = "acp_cloud_resource_server_client_secret"
    const val TOKEN_CLAIMS_USER_INFO = "userinfo"
    /**
     * These keys look up AccessTokenModel.extraData entries that AuthPermission reads as
     * permissions and roles.
     */
    const val TOKEN_CLAIMS_PERMISSION = "permissions"
    const val TOKEN_CLAIMS_ROLE = "roles"

}
