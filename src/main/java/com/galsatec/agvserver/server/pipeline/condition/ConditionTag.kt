/*
 * Two tags that mark a condition as either predefined or scripted.
 */
package com.galsatec.agvserver.server.pipeline.condition

enum class ConditionTag { PREDEFINED, SCRIPT }
