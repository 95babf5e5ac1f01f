/*
 * The kinds of crash passed to CrashCallback: Java, native and ANR.
 */
package com.landaren.astrolabe.crash_plugin

enum class CrashType {
    JAVA, NATIVE, ANR
}
