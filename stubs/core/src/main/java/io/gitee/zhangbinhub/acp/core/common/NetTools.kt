/*
 * Stand-in for the maker's core library (stubs/core), written from the parts' calls only.
 */
package io.gitee.zhangbinhub.acp.core.common

import java.net.InetAddress
import java.net.NetworkInterface

/**
 * 网络工具
 */
object NetTools {

    /**
     * 本机所有已启用网卡上的 IPv4 地址，回环地址除外
     */
    @JvmStatic
    fun getServerIps(): List<String> =
        NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { it is java.net.Inet4Address }
            .map { it.hostAddress }

    /**
     * 本机的一个 IP：优先取网卡地址，没有时取本机主机名对应的地址
     */
    @JvmStatic
    fun getServerIp(): String? = getServerIps().firstOrNull() ?: InetAddress.getLocalHost().hostAddress

    /**
     * 第一块有硬件地址的网卡的 MAC 地址，形如 00-1A-2B-3C-4D-5E，没有时为空串
     */
    @JvmStatic
    fun getMacAddress(): String =
        NetworkInterface.networkInterfaces().toList()
            .filter { !it.isLoopback }
            .firstNotNullOfOrNull { it.hardwareAddress?.takeIf { mac -> mac.isNotEmpty() } }
            ?.joinToString("-") { String.format("%02X", it) } ?: ""

    /**
     * 整理 IP：多级代理时取第一个；IPv6 回环地址换成 127.0.0.1
     */
    @JvmStatic
    fun formatIpAddress(ipAddress: String?): String? {
        val ip = ipAddress?.split(",")?.first()?.trim()
        return if (ip == "0:0:0:0:0:0:0:1" || ip == "::1") "127.0.0.1" else ip
    }

    /**
     * InetAddress 的文本地址
     */
    @JvmStatic
    fun getIpFromInetAddresses(inetAddress: InetAddress?): String? = formatIpAddress(inetAddress?.hostAddress)
}
