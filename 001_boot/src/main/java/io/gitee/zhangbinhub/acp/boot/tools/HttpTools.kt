/*
 * Reads a URI's query parameters and path segments from the raw, still-encoded form. Each piece is
 * decoded as UTF-8 only after splitting, so an encoded &, = or / stays part of its value.
 */
package io.gitee.zhangbinhub.acp.boot.tools

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap

/**
 * <p>
 * HttpTools
 * </p>
 *
 */
object HttpTools {

    /**
     * 解析 uri 的查询参数（已解码）；uri 为 null 时为空
     */
    @JvmStatic
    fun getQueryMap(uri: URI?): MultiValueMap<String, String> {
        val queryMap: MultiValueMap<String, String> = LinkedMultiValueMap()
        uri?.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            // limit = 2 keeps any later '=' in the value, so a=b=c gives a → b=c, and a bare key
            // gives an empty value.
            val pair = it.split("=", limit = 2)
            queryMap.add(decode(pair[0]), decode(pair.getOrElse(1) { "" }))
        }
        return queryMap
    }

    /**
     * 获取路径中第 index 段（从 0 开始，不含空段），例如 `/path/to/clientId` 的 2 为 clientId；不存在时为 null
     */
    @JvmStatic
    fun getPathVariable(uri: URI?, index: Int): String? =
        uri?.rawPath?.split("/")?.filter { it.isNotEmpty() }?.getOrNull(index)?.let { decode(it) }

    private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8)

}
