/*
 * Looks up network addresses for the server and for the client of a Solon request. Server queries
 * go straight to NetTools. getRemoteIP checks four proxy headers in a fixed order, falls back to
 * the connection's peer address, and passes the winner through NetTools.formatIpAddress.
 */
package io.gitee.zhangbinhub.acp.boot.tools

import io.gitee.zhangbinhub.acp.core.common.CommonTools
import io.gitee.zhangbinhub.acp.core.common.NetTools
import org.noear.solon.core.handle.Context

/**
 * <p>
 * IpTools
 * </p>
 *
 */
object IpTools {

    @JvmStatic
    fun getServerIps(): List<String> {
        return NetTools.getServerIps()
    }

    @JvmStatic
    fun getServerIp(): String? {
        return NetTools.getServerIp()
    }

    @JvmStatic
    fun getMacAddress(): String {
        return NetTools.getMacAddress()
    }

    @JvmStatic
    fun getRemoteIP(context: Context): String? {
        // The header value is not split here, so a multi-address X-Forwarded-For reaches
        // formatIpAddress whole.
        var ipAddress: String? = context.header("X-Forwarded-For")
        // A header counts as absent when it is null or empty by isNullStr, or when it equals
        // "unknown" in any case. Either way the next header is tried.
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = context.header("Citrix-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = context.header("Proxy-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = context.header("WL-Proxy-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = getRemoteRealIP(context)
        }
        return NetTools.formatIpAddress(ipAddress)
    }

    private fun getRemoteRealIP(context: Context): String {
        return context.remoteIp()
    }

}
