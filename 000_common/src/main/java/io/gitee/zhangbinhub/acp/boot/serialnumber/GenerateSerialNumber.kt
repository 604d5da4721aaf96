package io.gitee.zhangbinhub.acp.boot.serialnumber

/**
 * 流水号生成
 */
interface GenerateSerialNumber {

    /**
     * 获取流水号
     *
     * @param keyString      流水号的键
     * @param expirationTime 过期时间（毫秒），小于等于 0 时不过期
     * @return 流水号，从 1 开始递增
     */
    fun getSerialNumber(keyString: String, expirationTime: Long): Long

    /**
     * 清除流水号，下次从 1 开始
     *
     * @param keyString 流水号的键
     */
    fun clearSerialNumber(keyString: String)
}
