/*
 * Holds one robot trace record and turns a delimited log line into it. parse splits the line,
 * starts at the part after the token trace, and reads fields at fixed offsets with regexes. It
 * returns null when a required field is absent or malformed, while trailing fields take defaults
 * when the line ends early.
 */
package com.galsatec.agvserver.server.rcs.service.debug

class TraceItem {
    var time = ""
    var robotid = 0
    var robotname = ""
    var sceneid = 0
    var taskid = 0L
    var x: Double = 0.0
    var y: Double = 0.0
    var angle: Double = 0.0
    var nextpointid = 0
    var destpointid = 0
    var avoidingflag: Boolean = false
    var lockingpoints: String? = null
    var stacking: String = "[]"

    var chasstate: String? = null
    var liftstate: String? = null

    var areasize: Double = 0.0
    var linearspeed: Double = 0.0
    var angularspeed: Double = 0.0
    var dutyflag: String? = null
    var movingflag: String? = null

    override fun toString(): String {
        return "TraceItem(time='$time', robotId=$robotid, robotName='$robotname', sceneId=$sceneid, taskId=$taskid, x=$x, y=$y, angle=$angle, nextPointId=$nextpointid, destPointId=$destpointid, avoidFlag=$avoidingflag, lockingpoints=$lockingpoints, stacking='$stacking', chasflag=$chasstate, liftflag=$liftstate, areasize=$areasize, linearspeed=$linearspeed, angularspeed=$angularspeed, dutyflag=$dutyflag)"
    }

    companion object {
        /**
         * Time is HH:mm:ss, optionally preceded by a yyyy-MM-dd date and whitespace; find takes
         * the first match inside the field.
         */
        val gTimeRegex = Regex("""(\d{4}-\d{2}-\d{2}\s)?\d{2}:\d{2}:\d{2}""")
        val gIntRegex = Regex("""-?\d+""")
        val gDoubleRegex = Regex("""-?\d+(\.\d+)?""")
        /**
         * Matches a bracketed list made of quotes, commas, word characters, hyphens, dots and
         * colons.
         */
        val gStackRegex = Regex("""\[[",\w-_\.:]+\]""")

        fun parse(line: String): TraceItem? {
            if (line.contains("trace") == false) {
                return null
            }

            // Splits on every pipe and on commas not followed by a closing bracket before any
            // opening one, so a list such as [a,b] stays one part.
            val parts = line.split(Regex("""\||,(?![^\[\]]*\])""")).map { it.trim() }
            if (parts.size < 16) {
                return null
            }

            // If no part equals trace exactly, indexOf gives -1 and parsing starts at part 0.
            var offset = parts.indexOf("trace") + 1

            // Required fields in order are time, robot id, name, scene id and task id; any missing
            // number makes the whole line null, and offset += 2 after the task id leaves one part
            // unread.
            val time = gTimeRegex.find(parts[offset])?.value ?: return null; offset++
            val robotId = gIntRegex.find(parts[offset])?.value?.toInt() ?: return null; offset++
            val robotName = parts[offset].trim(); offset++
            val sceneId = gIntRegex.find(parts[offset])?.value?.toInt() ?: return null; offset++

            val taskId = gIntRegex.find(parts[offset])?.value?.toLong() ?: return null; offset += 2

            // Position and heading come next; the part after angle is skipped.
            val x = gDoubleRegex.find(parts[offset])?.value?.toDouble() ?: return null; offset++
            val y = gDoubleRegex.find(parts[offset])?.value?.toDouble() ?: return null; offset++
            val angle = gDoubleRegex.find(parts[offset])?.value?.toDouble() ?: return null; offset += 2

            // The point ids are followed by the avoid flag, which must be exactly N (false) or A
            // (true); any other text rejects the line, and the part after the flag is skipped.
            val nextPointId = gIntRegex.find(parts[offset])?.value?.toInt() ?: return null; offset++
            val destPointId = gIntRegex.find(parts[offset])?.value?.toInt() ?: return null; offset++

            val avoidFlag = when (parts[offset].trim()) {
                "N" -> false
                "A" -> true
                else -> return null
            }; offset += 2

            // Stacking is optional: with no match it stays null and the record gets "[]".
            val stacking = gStackRegex.find(parts[offset])?.value; offset++

            var chasflag: String? = null
            var liftflag: String? = null
            // From here each field is read only if the line has that many parts, while offset
            // still advances so later fields keep their positions.
            if (parts.size > offset) {
                parts[offset].run {
                    // A value such as 2/5 gives chasflag 2 and liftflag 5; without a slash both
                    // stay null.
                    if (this.contains('/')) {
                        chasflag = substringBefore('/')
                        liftflag = substringAfter('/')
                    }
                }
            }
            offset++

            var areasize = 0.0
            if (parts.size > offset) {
                // Non-numeric text falls back to 0.0 rather than rejecting the line; the two
                // speeds below follow the same rule.
                areasize = parts[offset].toDoubleOrNull() ?: 0.0
            }
            offset++

            var linearspeed = 0.0
            if (parts.size > offset) {
                linearspeed = parts[offset].toDoubleOrNull() ?: 0.0
            }
            offset++

            var angularspeed = 0.0
            if (parts.size > offset) {
                angularspeed = parts[offset].toDoubleOrNull() ?: 0.0
            }
            offset++

            var dutyflag: String? = null
            if (parts.size > offset) {
                dutyflag = parts[offset]
            }
            offset++

            var movingflag: String? = null
            if (parts.size > offset) {
                movingflag = parts[offset]
            }

            return TraceItem().also {
                it.time = time
                it.robotid = robotId
                it.robotname = robotName
                it.sceneid = sceneId
                it.taskid = taskId
                it.x = x
                it.y = y
                it.angle = angle
                it.nextpointid = nextPointId
                it.destpointid = destPointId
                it.avoidingflag = avoidFlag
                it.stacking = stacking ?: "[]"
                it.chasstate = chasflag
                it.liftstate = liftflag
                it.areasize = areasize
                it.linearspeed = linearspeed
                it.angularspeed = angularspeed
                it.dutyflag = dutyflag
                it.movingflag = movingflag
            }
        }
    }
}
