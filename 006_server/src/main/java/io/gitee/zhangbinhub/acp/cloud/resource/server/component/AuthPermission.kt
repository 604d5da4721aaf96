/*
 * Gives Sa-Token permission and role lists taken from the extra data of the OAuth2 access token on
 * the current request. Both overrides call one helper, each with its own claim key.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.component

import cn.dev33.satoken.oauth2.data.model.AccessTokenModel
import cn.dev33.satoken.stp.StpInterface
import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools
import org.springframework.stereotype.Component

@Component
open class AuthPermission : StpInterface {

    /**
     * Returns an empty list when the request has no access token model, when the token belongs to
     * another login id, or when the claim is not a mutable list.
     */
    private fun getPermissionListFromExtraData(loginId: Any, loginType: String?, permissionKey: String): MutableList<String> {
        val atm: AccessTokenModel = TokenTools.getAccessTokenModel() ?: return mutableListOf()
        return if (atm.loginId == loginId) {
            val permissionList = atm.extraData[permissionKey]
            if (permissionList is MutableList<*>) {
                // Each entry is turned into text with toString, so numbers become strings.
                permissionList.map { it.toString() }.toMutableList()
            } else {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    override fun getPermissionList(loginId: Any, loginType: String?): MutableList<String> {
        return getPermissionListFromExtraData(loginId, loginType, AcpCloudResourceServerConstant.TOKEN_CLAIMS_PERMISSION)
    }

    override fun getRoleList(loginId: Any, loginType: String?): MutableList<String> {
        return getPermissionListFromExtraData(loginId, loginType, AcpCloudResourceServerConstant.TOKEN_CLAIMS_ROLE)
    }

}
