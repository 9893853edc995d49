/*
 * Gives each subclass tojson by passing this, the runtime subclass instance, to GsonLib.
 */
package com.galsatec.agvserver.server.pubsub.model.share

import com.galsatec.common.json.GsonLib

open class TOJsonBase : ITOJson {
    override fun tojson(): String {
        return GsonLib.toJson(this);
    }
}
