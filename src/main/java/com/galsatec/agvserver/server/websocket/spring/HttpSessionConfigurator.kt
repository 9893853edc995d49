/*
 * Extends the standard WebSocket endpoint configurator but overrides nothing, so the defaults
 * apply.
 */
package com.galsatec.agvserver.server.websocket.spring

import javax.websocket.server.ServerEndpointConfig

class HttpSessionConfigurator : ServerEndpointConfig.Configurator() {
}
