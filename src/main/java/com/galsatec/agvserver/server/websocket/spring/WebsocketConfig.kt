/*
 * Exposes a ServerEndpointExporter bean, which Spring uses to register ServerEndpoint-annotated
 * classes with the standard WebSocket container.
 */
package com.galsatec.agvserver.server.websocket.spring

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.socket.server.standard.ServerEndpointExporter

@Configuration
class WebsocketConfig {
    @Bean
    fun serverEndpointExporter(): ServerEndpointExporter {
        return ServerEndpointExporter()
    }
}
