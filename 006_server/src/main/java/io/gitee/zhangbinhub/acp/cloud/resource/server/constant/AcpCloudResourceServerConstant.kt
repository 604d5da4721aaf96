/*
 * Shared constants for the resource server: filter chain orders, a configuration property prefix,
 * client id and secret names, and token claim keys.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.constant

object AcpCloudResourceServerConstant {

    const val RESOURCE_SERVER_SECURITY_FILTER_CHAIN_ORDER = -100
    const val PROPERTIES_PREFIX = "acp.cloud.resource-server"
    const val CLIENT_ID = "acp_cloud_resource_server_client_id"
    const val CLIENT_SECRET = "acp_cloud_resource_server_client_secret"
    const val TOKEN_CLAIMS_USER_INFO = "userinfo"
    /**
     * AuthPermission reads the permission list from the access token's extra data under this key,
     * and the role list under TOKEN_CLAIMS_ROLE.
     */
    const val TOKEN_CLAIMS_PERMISSION = "permissions"
    const val TOKEN_CLAIMS_ROLE = "roles"

    const val resourceServerSecurityFilterChainOrder = 6

    /**
     * 资源服务唯一ID
     */
    const val resourceServerClientId: String = "acp_cloud_resource_server_client_id"

    /**
     * 资源服务接入密钥
     */
    const val resourceServerClientSecret: String = "acp_cloud_resource_server_client_secret"

    /**
     * The aud, exp, iat, iss and nbf keys are the registered JWT claim names for audience, expiry,
     * issued-at, issuer and not-before.
     */
    const val tokenClaimsAud = "aud"
    const val tokenClaimsClientId = "client_id"
    const val tokenClaimsExp = "exp"
    const val tokenClaimsIat = "iat"
    const val tokenClaimsIss = "iss"
    const val tokenClaimsNbf = "nbf"
    const val tokenClaimsScope = "scope"
    const val tokenClaimsAuthorities = "authorities"
    const val tokenClaimsUserinfo = "userinfo"

}
