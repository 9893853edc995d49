/*
 * Lets other code name the avoid request type without tying itself to AvoidRequestV2.
 */
package com.galsatec.agvserver.server.rcs.collision

typealias AvoidRequest = AvoidRequestV2
