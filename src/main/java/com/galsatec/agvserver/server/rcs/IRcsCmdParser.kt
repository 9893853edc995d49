/*
 * Turns a raw command string into a command, or null when unrecognized.
 */
package com.galsatec.agvserver.server.rcs

interface IRcsCmdParser {
  fun parse(cmd: String): IRcsCmd?
}
