/*
 * Keeps one looping monitor per monitor class, chosen from each config's MonitorConfig type
 * argument, and starts or stops all registered monitors together. A config must be added before
 * startMonitors for its monitor to loop, and a failure while adding is reported rather than
 * thrown.
 */
package com.landaren.astrolabe.memory_base

import com.landaren.astrolabe.memory_base.track.MemoryTrackConstants
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager
import unnamed.LoopMonitor
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

object MonitorManager {
    private val MONITOR_MAP = ConcurrentHashMap<Class<*>, LoopMonitor<*>>()

    @JvmStatic
    fun <M : MonitorConfig<*>> addMonitorConfig(config: M) {
        kotlin.runCatching {
            val type = config::class.java.genericSuperclass

            // 向上查找带泛型参数的父类，取出对应的监控器类型
            var superType = type
            // Climbs raw superclasses until it reaches a parameterized one; OOMMonitorConfig stops
            // at once on MonitorConfig<OOMMonitor>, which gives OOMMonitor. Reaching Object yields
            // null and ends the add.
            while (superType is Class<*>) {
                superType = superType.genericSuperclass
            }
            if (superType !is ParameterizedType) return@runCatching
            val realType = superType.actualTypeArguments[0] as Class<*>
            // Only the first config for each monitor class is applied.
            if (MONITOR_MAP.containsKey(realType)) return@runCatching
            val monitor = runCatching {
                realType.getDeclaredField("INSTANCE").get(null) as LoopMonitor<M>
            }.getOrNull() ?: (realType.newInstance() as LoopMonitor<M>)

            MONITOR_MAP[realType] = monitor
            monitor.setMonitorConfig(config)
        }.onFailure {
            MemoryTrackManager.report(MemoryTrackConstants.MEMORY_ADD_CONFIG_ERROR, it)
        }
    }

    @JvmStatic
    fun startMonitors() {
        MONITOR_MAP.values.forEach { it.startLoop() }
    }


    @JvmStatic
    fun stopMonitors() {
        MONITOR_MAP.values.forEach { it.stopLoop() }
    }
}
