package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.springframework.core.Ordered
import org.springframework.http.MediaType
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebExceptionHandler
import reactor.core.publisher.Mono
import tools.jackson.databind.json.JsonMapper

/**
 * The WebFlux twin of [ServletExceptionHandler]: every exception of a reactive application, from a
 * controller or a web filter, is answered with the JSON ErrorVo. It runs before Spring Boot's own
 * error handler (order -1).
 */
class ReactiveExceptionHandler(
    private val logAdapter: LogAdapter,
    private val acpWebExceptionHandler: List<AcpWebExceptionHandler>,
    private val jsonMapper: JsonMapper,
) : WebExceptionHandler, Ordered {

    override fun getOrder(): Int = -2

    override fun handle(exchange: ServerWebExchange, ex: Throwable): Mono<Void> {
        logAdapter.error(ex.message, ex)
        val errorResult = PackageTools.buildErrorResult(acpWebExceptionHandler, ex)
        val body = jsonMapper.writeValueAsBytes(errorResult.errorVo)
        logAdapter.error("response error info [${errorResult.httpStatus}] : ${String(body)}")
        val response = exchange.response
        response.statusCode = errorResult.httpStatus
        response.headers.contentType = MediaType.APPLICATION_JSON
        return response.writeWith(Mono.just(response.bufferFactory().wrap(body)))
    }
}
