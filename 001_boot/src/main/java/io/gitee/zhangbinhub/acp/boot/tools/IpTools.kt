/*
 * Finds a WebSocket client's IP for both the servlet and the reactive session types. Each public
 * overload only supplies how to read a handshake header and the socket's remote address, and the
 * shared private method decides. Proxy headers are checked first, so a client behind a proxy is
 * reported by the address the proxy forwarded.
 */
package io.gitee.zhangbinhub.acp.boot.tools

import io.gitee.zhangbinhub.acp.core.common.CommonTools
import io.gitee.zhangbinhub.acp.core.common.NetTools
import org.springframework.web.socket.WebSocketSession
import org.springframework.web.reactive.socket.WebSocketSession as ReactiveWebSocketSession

/**
 * <p>
 * IpTools
 * </p>
 *
 */
object IpTools {

    /**
     * 获取 servlet WebSocket 客户端 IP
     */
    @JvmStatic
    fun getRemoteIP(session: WebSocketSession): String? =
        getRemoteIP({ session.handshakeHeaders.getFirst(it) }, { session.remoteAddress?.address?.hostAddress })

    /**
     * 获取 reactive WebSocket 客户端 IP
     */
    @JvmStatic
    fun getRemoteIP(session: ReactiveWebSocketSession): String? =
        getRemoteIP(
            { session.handshakeInfo.headers.getFirst(it) },
            { session.handshakeInfo.remoteAddress?.address?.hostAddress })

    /**
     * Proxy headers in this order, then the connection's own remote address.
     */
    private fun getRemoteIP(header: (String) -> String?, remoteIp: () -> String?): String? {
        var ipAddress: String? = header("X-Forwarded-For")
        // A header that is missing, judged blank by CommonTools.isNullStr, or equal to "unknown"
        // in any case passes the lookup on to the next source.
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = header("Citrix-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = header("Proxy-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = header("WL-Proxy-Client-IP")
        }
        if (CommonTools.isNullStr(ipAddress) || "unknown".equals(ipAddress, ignoreCase = true)) {
            ipAddress = remoteIp()
        }
        return NetTools.formatIpAddress(ipAddress)
    }

}
