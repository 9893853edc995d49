/*
 * Each method creates a new Validator, applies one check to it and returns that Validator for
 * further calls.
 */
package com.galsatec.agvserver.server.magic

object ValidateHelper {
    fun required(p: String?): Validator {
        return Validator().required(p)
    }

    fun maxlen(p: String?, len: Int): Validator {
        return Validator().maxlen(p, len)
    }

    fun matches(p: String?, pattern: String): Validator {
        return Validator().matches(p, pattern)
    }

    fun unique(items: Any?, keys: String): Validator {
        return Validator().unique(items, keys)
    }
}
