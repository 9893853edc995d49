/*
 * Marks an object that carries an optional, mutable MapRules reference.
 */
package com.galsatec.agvserver.server.staticrules

interface IHavingRuleinfo {
    var ruleinfo: MapRules?
}
