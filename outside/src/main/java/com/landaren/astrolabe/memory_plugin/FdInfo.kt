/*
 * Wraps a file-descriptor count and exposes it under KEY_FDS_NUM. Builder defaults the count to 0.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.IMap

/**
 * 当前文件句柄数
 *
 */
class FdInfo(val fdsNum: Int) : IMap {


  override fun toMap(): Map<String, Any> {

    return mutableMapOf<String, Any>().apply {
      // The count is stored as an Int, not as a string as CriticalMemoryInfo does.
      put(MemoryEvent.KEY_FDS_NUM, fdsNum)
    }
  }


  class Builder {
    private var mFdsNum = 0

    fun setFdsNum(fdsNum: Int): Builder {
      mFdsNum = fdsNum
      return this
    }


    fun  build(): FdInfo {
      return FdInfo(mFdsNum)
    }
  }

}
