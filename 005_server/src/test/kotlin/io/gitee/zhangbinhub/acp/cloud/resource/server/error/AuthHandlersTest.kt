/*
 * Runs the resource server's authentication entry point and access-denied handler against mock
 * servlet objects. Both must write a JSON body with code 10403 and the same message in error and
 * errorDescription. Failed authentication answers 401 "权限验证失败"; denied access answers 403 "权限不足".
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.error

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication.BadCredentialsException

class AuthHandlersTest {
    private val objectMapper = ObjectMapper()

    /**
     * Decodes the body as UTF-8 so that the Chinese messages compare equal.
     */
    private fun check(response: MockHttpServletResponse, status: Int, message: String) {
        assertEquals(status, response.status)
        assertEquals("application/json", response.contentType)
        val body = objectMapper.readTree(response.getContentAsString(Charsets.UTF_8))
        // The body code is 10403 for both handlers, whatever the HTTP status is.
        assertEquals(10403, body["code"].asInt())
        assertEquals(message, body["error"].asText())
        assertEquals(message, body["errorDescription"].asText())
    }

    @Test
    fun `entry point answers 401 and access denied handler 403 with the JSON ErrorVo`() {
        val unauthorized = MockHttpServletResponse()
        AuthExceptionEntryPoint(objectMapper).commence(MockHttpServletRequest(), unauthorized, BadCredentialsException("x"))
        check(unauthorized, 401, "权限验证失败")
        val forbidden = MockHttpServletResponse()
        AuthAccessDeniedHandler(objectMapper).handle(MockHttpServletRequest(), forbidden, AccessDeniedException("x"))
        check(forbidden, 403, "权限不足")
    }
}
