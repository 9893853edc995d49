/*
 * Builds a chain of deferred checks: each rule method stores a closure over its arguments and
 * returns the same Validator. Nothing is tested until pass or failed runs the stored closures.
 */
package com.galsatec.agvserver.server.magic

class Validator {
    val items = mutableListOf<() -> Boolean>()

    /**
     * Runs the checks in the order added and stops at the first false; with no checks it passes.
     */
    fun pass() = items.all {
        it()
    }

    fun failed() = !pass()

    fun required(p: String?): Validator {
        items += {
            (p != null && p.isNotBlank())
        }

        return this
    }

    fun maxlen(p: String?, len: Int): Validator {
        // Absent or blank text passes, so only present text is limited.
        items += {
            (p == null || p.isBlank() || (p.length <= len))
        }

        return this
    }

    fun matches(p: String?, pattern: String): Validator {
        // Unlike maxlen, null or blank fails here, and the whole string must match the pattern.
        items += {
            if (p == null || p.isBlank()) {
                false
            } else {
                val re = Regex(pattern = pattern)

                re.matches(p)
            }
        }

        return this
    }

    fun unique(items: Any?, keys: String): Validator {
        val fn = lambda@{
            if (items == null) {
                return@lambda true
            }

            val list = items as Iterable<*>

            if (list.count() <= 0) {
                // empty
                return@lambda true
            }

            if (list.any { it !is Map<*, *> }) {
                return@lambda true
            }

            val klist = keys.split(',')
                .map { it.trim() }
            val ilist = list.map { it as Map<*, *> }

            // Keys "a, b" over two maps both holding a=1, b=2 give one distinct entry against two,
            // so the check fails.
            val l = ilist.distinctBy { item ->
                klist.map { k -> item[k] }.joinToString()
            }.count()

            l == ilist.count()
        }

        // The prefix is needed because the items parameter shadows the field.
        this.items += fn

        return this
    }
}
