/*
 * Names a kept-open gate and its robot, and judges whether to keep it.
 */
package com.galsatec.agvserver.server.autogate

interface IKeepOpenValidator
{
    fun robotid():Long
    fun gateno():Int

    fun validate(gate: AutogateEntity): Boolean
}
