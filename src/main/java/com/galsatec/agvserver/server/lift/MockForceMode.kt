/*
 * Declares three constants, ON, AUTO and OFF, with no fields.
 */
package com.galsatec.agvserver.server.lift

enum class MockForceMode {
    ON,
    AUTO,
    OFF
}
