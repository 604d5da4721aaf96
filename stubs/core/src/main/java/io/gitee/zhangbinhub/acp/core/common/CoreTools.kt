/*
 * Stand-in for the maker's core library (stubs/core), written from the parts' calls only.
 */
package io.gitee.zhangbinhub.acp.core.common

import java.nio.charset.Charset

/**
 * 核心工具
 */
object CoreTools {

    /**
     * 系统默认字符集名称
     */
    @JvmStatic
    fun getDefaultCharsetName(): String = Charset.defaultCharset().name()
}
