/*
 * Stand-in for xCrash's tombstone parser (see XCrash.kt). A tombstone holds header lines
 * "Key: 'value'", the line "pid: P, tid: T, name: THREAD  >>> PROCESS <<<", and sections: a
 * line "name:", the value's lines, then a blank line. A later value of a key wins.
 */
package xcrash

import java.io.File

object TombstoneParser {
    private val HEADER = Regex("^([A-Za-z][A-Za-z0-9 _-]*): '(.*)'$")
    private val PID = Regex("^pid: (\\d+), tid: (\\d+), name: (.*?)  >>> (.*) <<<$")

    fun parse(logPath: String, emergency: String?): MutableMap<String, String?> {
        val map = LinkedHashMap<String, String?>()
        parseText(File(logPath).takeIf { it.exists() }?.readText() ?: "", map)
        if (emergency != null) parseText(emergency, map)
        return map
    }

    private fun parseText(text: String, map: MutableMap<String, String?>) {
        var section: String? = null
        val value = StringBuilder()
        for (line in text.lines()) {
            if (section != null) {
                if (line.isEmpty()) {
                    map[section] = value.toString()
                    section = null
                    value.setLength(0)
                } else {
                    if (value.isNotEmpty()) value.append('\n')
                    value.append(line)
                }
                continue
            }
            HEADER.matchEntire(line)?.let { map[it.groupValues[1]] = it.groupValues[2]; continue }
            PID.matchEntire(line)?.let {
                map["pid"] = it.groupValues[1]
                map["tid"] = it.groupValues[2]
                map["tname"] = it.groupValues[3]
                map["pname"] = it.groupValues[4]
                continue
            }
            if (line.endsWith(":") && line.length > 1) section = line.dropLast(1)
        }
        section?.let { map[it] = value.toString() }
    }
}
