/*
 * Checks how ServletExceptionHandler picks its answer, in a servlet web context that holds only
 * the log and exception auto-configurations and a JsonMapper. The handlers are small subclasses
 * that differ only in their order and in the status they answer with. Each case starts a fresh
 * context and reads back the status and the error description.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ErrorResult
import io.gitee.zhangbinhub.acp.boot.exceptions.ServletExceptionHandler
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.boot.autoconfigure.AutoConfigurations
import org.springframework.boot.test.context.runner.WebApplicationContextRunner
import org.springframework.http.HttpStatus
import tools.jackson.databind.json.JsonMapper

class AcpExceptionAutoConfigurationTest {

    /** Matches IllegalStateException only, answering with [status] (or null). */
    open class Handler(private val order: Int, private val status: HttpStatus?) : AcpWebExceptionHandler {
        override fun getOrder() = order
        override fun identify(ex: Throwable?) = ex is IllegalStateException
        override fun handle(ex: Throwable?): ErrorResult? = status?.let { PackageTools.buildErrorResult(it, "by $order") }
    }

    class Late : Handler(5, HttpStatus.CONFLICT)
    class Early : Handler(1, HttpStatus.BAD_REQUEST)
    class EarlyNull : Handler(1, null)

    private val runner = WebApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(AcpBootLogAutoConfiguration::class.java, AcpExceptionAutoConfiguration::class.java))
        .withBean(JsonMapper::class.java)

    private fun answer(runner: WebApplicationContextRunner, ex: Throwable): Pair<HttpStatus, String?> {
        var result: ErrorResult? = null
        /**
         * The context is closed when run returns, so the result is captured in a local variable
         * and read afterwards.
         */
        runner.run { result = it.getBean(ServletExceptionHandler::class.java).handleGlobalError(ex) }
        return result!!.httpStatus to result!!.errorVo.errorDescription
    }

    @Test
    fun lowestOrderMatchingHandlerWinsElse500WithTheMessage() {
        val both = runner.withBean(Late::class.java).withBean(Early::class.java)
        // Early (order 1) is asked before Late (order 5) even though it is registered second, so
        // its BAD_REQUEST wins. A RuntimeException matches neither handler and falls to 500 with
        // its message.
        assertEquals(HttpStatus.BAD_REQUEST to "by 1", answer(both, IllegalStateException("x")))
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR to "no match", answer(both, RuntimeException("no match")))
        val nullFirst = runner.withBean(Late::class.java).withBean(EarlyNull::class.java)
        // EarlyNull matches first and answers null. The fallback does not go on to Late, so the
        // result is 500 with the message rather than CONFLICT.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR to "x", answer(nullFirst, IllegalStateException("x")))
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR to "none", answer(runner, IllegalStateException("none")))
    }
}
