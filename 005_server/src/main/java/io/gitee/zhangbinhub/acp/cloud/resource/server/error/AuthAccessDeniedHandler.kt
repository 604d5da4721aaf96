/*
 * Answers access-denied failures with status 403 and a JSON ErrorVo written by the injected
 * ObjectMapper.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server.error

import com.fasterxml.jackson.databind.ObjectMapper
import io.gitee.zhangbinhub.acp.boot.enums.ResponseCode
import io.gitee.zhangbinhub.acp.boot.vo.ErrorVo
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.web.access.AccessDeniedHandler

class AuthAccessDeniedHandler(private val objectMapper: ObjectMapper) : AccessDeniedHandler {

    override fun handle(
        request: HttpServletRequest,
        response: HttpServletResponse,
        accessDeniedException: AccessDeniedException
    ) {
        // Every denial gets the same fixed code and message, and nothing from the request or the
        // exception reaches the body.
        val errorVO = ErrorVo(
            ResponseCode.AuthError.value,
            "权限不足",
            "权限不足"
        )
        // Status and content type are set first because headers cannot change once writing the
        // body commits the response.
        response.status = HttpStatus.FORBIDDEN.value()
        response.contentType = "application/json"
        objectMapper.writeValue(response.outputStream, errorVO)
    }

}
