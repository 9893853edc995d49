package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.config.ConfigService

/**
 * Magic module `config`: all is the same configuration as ConfigService.config (AgvLoginService
 * reads all.server.rsaPrivateKeyPkcs8 through MagicHelper.config).
 */
object ConfigHelper {
    /**
     * This is a getter, not a copy: every read returns the same ConfigService.config object.
     */
    val all get() = ConfigService.config
}
