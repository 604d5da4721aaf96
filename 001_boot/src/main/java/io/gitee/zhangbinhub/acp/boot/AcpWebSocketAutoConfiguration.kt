/*
 * Exposes the application's WebSocket beans at their paths on either the servlet or the reactive
 * stack. Under servlet, each AcpWebSocketServerServlet bean is used only for its class and path,
 * and a per-connection handler builds a fresh instance of that class for every connection. Under
 * WebFlux, the shared AcpWebSocketReactiveServerHandler beans and the per-connection
 * AcpWebSocketServerReactive servers are gathered into one URL map.
 */
package io.gitee.zhangbinhub.acp.boot

import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketReactiveServerHandler
import io.gitee.zhangbinhub.acp.boot.websocket.reactive.AcpWebSocketServerReactive
import io.gitee.zhangbinhub.acp.boot.websocket.servlet.AcpWebSocketServerServlet
import org.springframework.beans.factory.BeanFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.config.AutowireCapableBeanFactory
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.reactive.HandlerMapping
import org.springframework.web.reactive.handler.SimpleUrlHandlerMapping
import org.springframework.web.reactive.socket.WebSocketHandler
import org.springframework.web.socket.config.annotation.EnableWebSocket
import org.springframework.web.socket.config.annotation.WebSocketConfigurer
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry
import org.springframework.web.socket.handler.PerConnectionWebSocketHandler

/**
 * Serves the application's WebSocket servers, each at its path. The configurations are nested so that
 * neither is loaded where its web stack is absent.
 */
@AutoConfiguration(after = [AcpBootLogAutoConfiguration::class])
class AcpWebSocketAutoConfiguration {

    /**
     * Each connection gets its own server instance, because the instance holds that connection's state.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass(WebSocketConfigurer::class)
    @EnableWebSocket
    class ServletWebSocketConfiguration(
        private val servers: ObjectProvider<AcpWebSocketServerServlet>,
        private val beanFactory: BeanFactory
    ) : WebSocketConfigurer {
        /**
         * The server bean taken from the provider serves only as a template here, and only its
         * class and path are read.
         */
        override fun registerWebSocketHandlers(registry: WebSocketHandlerRegistry) {
            servers.forEach { server ->
                registry.addHandler(PerConnectionWebSocketHandler(server.javaClass).apply {
                    // With the bean factory set, each per-connection instance is created and
                    // autowired as a bean, so the server gets its dependencies injected.
                    setBeanFactory(beanFactory)
                }, server.path)
            }
        }
    }

    /**
     * A handler holds its sessions in maps and serves every connection; a server gets a new instance
     * per connection.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    class ReactiveWebSocketConfiguration {
        @Bean
        fun acpWebSocketHandlerMapping(
            handlers: ObjectProvider<AcpWebSocketReactiveServerHandler>,
            servers: ObjectProvider<AcpWebSocketServerReactive>,
            beanFactory: AutowireCapableBeanFactory
        ): HandlerMapping {
            // The map is keyed by path. Servers are added after handlers, so a server whose path
            // equals a handler's path replaces that handler's entry.
            val urlMap = mutableMapOf<String, WebSocketHandler>()
            handlers.forEach { urlMap[it.path] = it }
            // createBean builds and autowires a new server instance for every connection that
            // reaches this path, then passes the session to it.
            servers.forEach { server ->
                urlMap[server.getPath()] = WebSocketHandler { beanFactory.createBean(server.javaClass).handle(it) }
            }
            // Order -1 puts this mapping ahead of any mapping with a higher order value, so these
            // paths are matched first.
            return SimpleUrlHandlerMapping(urlMap, -1)
        }
    }
}
