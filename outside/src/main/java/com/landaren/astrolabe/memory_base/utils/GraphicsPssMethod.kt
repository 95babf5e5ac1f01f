/*
 * A function object that sums, over each given index, the private clean and private dirty values
 * read through the two reflected methods on one Debug.MemoryInfo.
 */
package com.landaren.astrolabe.memory_base.utils

import android.os.Debug
import java.lang.reflect.Method

private class GraphicsPssMethod(
    private val getOtherPrivateClean: Method,
    private val memoryInfo: Debug.MemoryInfo,
    private val getOtherPrivateDirty: Method
) : (IntArray) -> Int {
    override fun invoke(others: IntArray): Int {
        // Both reflected results are cast to Int, so a method returning any other type makes the
        // cast throw.
        return others.sumBy {
            (getOtherPrivateClean.invoke(memoryInfo, it) as Int) + (getOtherPrivateDirty.invoke(
                memoryInfo,
                it
            ) as Int)
        }
    }
}
