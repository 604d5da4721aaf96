/*
 * Turns exceptions raised during Spring MVC handling into JSON error responses. All three entry
 * points end in the private single-argument handleExceptionInternal: the catch-all
 * @ExceptionHandler, the overridden Spring hook and responseGlobalException for raw servlet
 * responses. That method logs the throwable, builds an ErrorResult through PackageTools from the
 * registered AcpWebExceptionHandler list, and returns its errorVo with its httpStatus.
 */
package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatusCode
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.context.request.WebRequest
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler
import tools.jackson.databind.json.JsonMapper

@ControllerAdvice
class ServletExceptionHandler(
    private val logAdapter: LogAdapter,
    private val acpWebExceptionHandler: List<AcpWebExceptionHandler>,
    private val jsonMapper: JsonMapper,
) : ResponseEntityExceptionHandler() {

    @ExceptionHandler(Exception::class)
    fun handleGlobalException(ex: Throwable): ResponseEntity<*> = handleExceptionInternal(ex)

    fun handleGlobalError(ex: Throwable): ErrorResult = PackageTools.buildErrorResult(acpWebExceptionHandler, ex)

    fun responseGlobalException(response: HttpServletResponse, ex: Throwable) {
        // Copies the built entity onto the raw response by hand, setting headers and status before
        // the body, because writing the body can commit the response.
        val re = handleExceptionInternal(ex)
        re.headers.forEach { k, v ->
            v.forEach { response.addHeader(k, it) }
        }
        response.status = re.statusCode.value()
        jsonMapper.writeValue(response.outputStream, re.body)
    }

    /**
     * Spring's standard MVC exceptions arrive here, and the body, headers and status that Spring
     * proposes are dropped in favour of the shared path.
     */
    override fun handleExceptionInternal(
        ex: Exception,
        body: Any?,
        headers: HttpHeaders,
        status: HttpStatusCode,
        request: WebRequest,
    ): ResponseEntity<Any> = handleExceptionInternal(ex as Throwable)

    private fun handleExceptionInternal(ex: Throwable): ResponseEntity<Any> {
        logAdapter.error(ex.message, ex)
        val errorResult = handleGlobalError(ex)
        val re = ResponseEntity.status(errorResult.httpStatus)
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .body(errorResult.errorVo as Any)
        // Serializes errorVo a second time, only for this log line.
        logAdapter.error("response error info [${errorResult.httpStatus}] : ${jsonMapper.writeValueAsString(errorResult.errorVo)}")
        return re
    }
}
