/*
 * Base config whose type argument names its monitor class; builders produce configs.
 */
package com.landaren.astrolabe.memory_base

abstract class MonitorConfig<M> {

    open interface Builder<C : MonitorConfig<*>> {
        fun build(): C
    }

}
