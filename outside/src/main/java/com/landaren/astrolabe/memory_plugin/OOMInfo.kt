/*
 * Wraps a single OOM flag and exposes it as a one-entry map under KEY_IS_OOM. The Builder defaults
 * the flag to false, so build without setIsOOM reports no OOM.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.IMap

//OOM信息
class OOMInfo(val isOOM: Boolean) : IMap {
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        map[MemoryEvent.KEY_IS_OOM] = isOOM
        return map
    }

    class Builder {
        private var mIsOOM = false

        fun setIsOOM(isOOM: Boolean): Builder {
            this.mIsOOM = isOOM
            return this
        }

        fun build(): OOMInfo {
            return OOMInfo(mIsOOM)
        }
    }
}
