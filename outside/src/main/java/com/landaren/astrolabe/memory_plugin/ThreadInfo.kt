/*
 * Holds two thread counts and turns them into a two-entry map for the memory report. Both stay Int
 * in the map, unlike the Long figures in TimingMemoryInfo, which are written as strings.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.IMap

//线程信息
class ThreadInfo(
    val javaThreadsNum: Int,
    val threadsNum: Int
) : IMap {
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        map[MemoryEvent.KEY_JAVA_THREADS_NUM] = javaThreadsNum
        map[MemoryEvent.KEY_THREADS_NUM] = threadsNum
        return map
    }

    class Builder {
        /**
         * Both counts default to 0, so build with nothing set yields two zero entries.
         */
        private var mJavaThreadsNum = 0
        private var mThreadsNum = 0

        fun setJavaThreadsNum(javaThreadsNum: Int): Builder {
            this.mJavaThreadsNum = javaThreadsNum
            return this
        }

        fun setThreadsNum(threadsNum: Int): Builder {
            this.mThreadsNum = threadsNum
            return this
        }

        fun build(): ThreadInfo {
            return ThreadInfo(mJavaThreadsNum, mThreadsNum)
        }
    }
}
