/*
 * Supplies Sa-Token with permission and role codes taken from the claims of the current request's
 * OAuth2 access token rather than from a store. Both methods follow one path: resolve the token
 * via TokenTools, match its login id, read a list claim and turn each entry into a string.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.component

import cn.dev33.satoken.stp.StpInterface

import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant.TOKEN_CLAIMS_PERMISSION
import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant.TOKEN_CLAIMS_ROLE
import io.gitee.zhangbinhub.acp.cloud.resource.server.tools.TokenTools

/**
 * 自定义权限验证接口扩展
 */
class AuthPermission : StpInterface {

    /**
     * 返回一个账号所拥有的权限码集合
     */
    override fun getPermissionList(loginId: Any, loginType: String?): List<String> {
        return TokenTools.getAccessTokenModel()?.let {
            // Codes are returned only when the queried login id equals the token's own, so any
            // other account, like a missing token, gets an empty list.
            if (it.loginId == loginId) {
                val permissionList = it.extraData.get(TOKEN_CLAIMS_PERMISSION)
                // A claim that is absent or not a list, such as a single string, yields no codes
                // instead of an error.
                if (permissionList is MutableList<*>) {
                    permissionList.map { p -> p.toString() }.toMutableList()
                } else {
                    mutableListOf()
                }
            } else {
                mutableListOf()
            }
        } ?: mutableListOf()
    }

    /**
     * 返回一个账号所拥有的角色标识集合
     */
    override fun getRoleList(loginId: Any, loginType: String?): List<String> {
        return TokenTools.getAccessTokenModel()?.let {
            if (it.loginId == loginId) {
                val roleList = it.extraData.get(TOKEN_CLAIMS_ROLE)
                if (roleList is MutableList<*>) {
                    roleList.map { r -> r.toString() }.toMutableList()
                } else {
                    mutableListOf()
                }
            } else {
                mutableListOf()
            }
        } ?: mutableListOf()
    }

}
