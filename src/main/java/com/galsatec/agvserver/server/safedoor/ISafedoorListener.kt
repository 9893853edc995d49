/*
 * A Runnable that also exposes its SafedoorConfig through config().
 */
package com.galsatec.agvserver.server.safedoor

import com.galsatec.agvserver.server.safedoor.config.SafedoorConfig

interface ISafedoorListener: Runnable {
  fun config(): SafedoorConfig
}
