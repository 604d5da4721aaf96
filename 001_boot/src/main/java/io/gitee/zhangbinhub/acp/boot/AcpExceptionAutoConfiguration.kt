/*
 * Builds the exception handler for the web stack the application runs on, servlet or reactive, and
 * builds neither in a non-web application. Both handlers take the same three things: the log
 * adapter, the application's AcpWebExceptionHandler beans and the JSON mapper that writes the
 * ErrorVo body. Each handler is registered only when the application has not defined that handler
 * type itself.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ReactiveExceptionHandler
import io.gitee.zhangbinhub.acp.boot.exceptions.ServletExceptionHandler
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.springframework.beans.factory.ObjectProvider
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import tools.jackson.databind.json.JsonMapper

/**
 * Answers a web application's exceptions with the JSON ErrorVo, asking the application's
 * [AcpWebExceptionHandler] beans in ascending order (none is fine).
 */
@AutoConfiguration(after = [AcpBootLogAutoConfiguration::class])
class AcpExceptionAutoConfiguration {

    /**
     * Loaded only in a servlet web application. proxyBeanMethods is false because no bean method
     * here calls another.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    class ServletConfiguration {
        @Bean
        @ConditionalOnMissingBean(ServletExceptionHandler::class)
        fun servletExceptionHandler(
            logAdapter: LogAdapter,
            acpWebExceptionHandler: ObjectProvider<AcpWebExceptionHandler>,
            jsonMapper: JsonMapper
        ) = ServletExceptionHandler(logAdapter, acpWebExceptionHandler.orderedStream().toList(), jsonMapper)
    }

    /**
     * Loaded only in a reactive web application. The handler built here orders itself at -2, ahead
     * of Spring Boot's own error handler.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    class ReactiveConfiguration {
        @Bean
        @ConditionalOnMissingBean(ReactiveExceptionHandler::class)
        fun reactiveExceptionHandler(
            logAdapter: LogAdapter,
            acpWebExceptionHandler: ObjectProvider<AcpWebExceptionHandler>,
            jsonMapper: JsonMapper
        ) = ReactiveExceptionHandler(logAdapter, acpWebExceptionHandler.orderedStream().toList(), jsonMapper)
    }
}
