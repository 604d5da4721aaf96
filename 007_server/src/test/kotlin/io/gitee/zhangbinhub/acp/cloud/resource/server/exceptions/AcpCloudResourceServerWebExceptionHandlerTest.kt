package io.gitee.zhangbinhub.acp.cloud.resource.server.exceptions

import cn.dev33.satoken.exception.SaTokenException
import cn.dev33.satoken.oauth2.exception.SaOAuth2Exception
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/**
 * The branches the example's requests do not reach (those tests cover 401 for no login, 403 for a permission, 401 for a role).
 */
class AcpCloudResourceServerWebExceptionHandlerTest {
    private val handler = AcpCloudResourceServerWebExceptionHandler()

    private fun answer(ex: Throwable) = handler.handle(ex).let { "${it.httpStatus.value()} ${it.errorVo.errorDescription}" }

    @Test
    fun oauth2ErrorsHideTheirMessageOtherSaTokenErrorsShowIt() {
        assertEquals("401 token 无效", answer(SaOAuth2Exception("access_token expired")))
        assertEquals("401 disabled", answer(SaTokenException("disabled")))
        assertFalse(handler.identify(IllegalStateException("not a Sa-Token error")))
    }
}
