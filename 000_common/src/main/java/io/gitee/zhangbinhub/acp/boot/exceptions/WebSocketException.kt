package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.core.common.base.BaseException

/**
 * WebSocket 异常
 */
class WebSocketException(message: String?) : BaseException(message)
