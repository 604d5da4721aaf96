/*
 * Stand-in for the maker's core library (stubs/core), written from the parts' calls only.
 */
package io.gitee.zhangbinhub.acp.core.common

/**
 * 通用工具
 */
object CommonTools {

    /**
     * 字符串为 null、空串或仅含空白时为 true
     */
    @JvmStatic
    fun isNullStr(src: String?): Boolean = src == null || src.isBlank()
}
