/*
 * Reports this server's port and address, reading Solon configuration again on every access.
 * serverIp uses the configured host and asks IpTools only when that host is empty.
 */
package io.gitee.zhangbinhub.acp.boot.tools

import io.gitee.zhangbinhub.acp.core.common.CommonTools
import java.net.UnknownHostException
import org.noear.solon.Solon

/**
 * <p>
 * 获取服务端信息
 * </p>
 *
 */
class ServerTools {

    val serverPort: Int
        get() = Solon.cfg().serverPort()

    val serverIp: String
        get() {
            return if (CommonTools.isNullStr(Solon.cfg().serverHost())) {
                try {
                    // Yields an empty string when no address is found or the lookup throws
                    // UnknownHostException.
                    IpTools.getServerIp() ?: ""
                } catch (e: UnknownHostException) {
                    e.printStackTrace()
                    ""
                }
            } else {
                Solon.cfg().serverHost()
            }
        }

}
