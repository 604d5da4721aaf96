package io.gitee.zhangbinhub.acp.boot.enums

/**
 * 响应业务代码，carried in ErrorVo.code
 */
enum class ResponseCode(val value: Int) {
    /**
     * 权限验证失败
     */
    AuthError(10403)
}
