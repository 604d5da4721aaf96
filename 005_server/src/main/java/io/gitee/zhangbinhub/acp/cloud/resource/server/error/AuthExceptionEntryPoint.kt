/*
 * Answers authentication failures with status 401 and a JSON ErrorVo, using the same error code as
 * the access-denied handler but not its 403 status or text.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.error

import com.fasterxml.jackson.databind.ObjectMapper
import io.gitee.zhangbinhub.acp.boot.enums.ResponseCode
import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.AuthenticationEntryPoint

class AuthExceptionEntryPoint(private val objectMapper: ObjectMapper) : AuthenticationEntryPoint {

    override fun commence(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authException: AuthenticationException
    ) {
        val errorVO = ErrorVo(
            ResponseCode.AuthError.value,
            "权限验证失败",
            "权限验证失败"
        )
        // A 401 rather than a 403 tells the client its credentials are missing or invalid, not
        // that it lacks permission.
        response.status = HttpStatus.UNAUTHORIZED.value()
        response.contentType = "application/json"
        objectMapper.writeValue(response.outputStream, errorVO)
    }

}
