/*
 * Runs subclass checks again and again on a Handler thread, by default LoopThread.LOOP_HANDLER. A
 * subclass implements call(). One runnable invokes call() and then reposts itself after
 * getLoopInterval() until stopLoop sets the volatile flag or call() returns Terminate. The config
 * given to setMonitorConfig is kept for the subclass to read and stays null until it is set.
 */
package unnamed

import android.os.Handler

import com.landaren.astrolabe.memory_base.loop.LoopThread

import java.util.concurrent.Callable

/**
 * 定时循环的监控器
 */
abstract class LoopMonitor<C> : Callable<LoopMonitor.LoopState> {

   protected var mMonitorConfig: C? = null

   /**
    * Starts as true, so a monitor never runs until startLoop is called.
    */
   @Volatile
   private var mIsLoopStopped: Boolean = true

   /**
    * 定时循环
    */
   private val mLoopRunnable = object : Runnable {
     override fun run() {
       when (call()) {
         // Returns without rescheduling and leaves the flag set to false, so the loop ends even
         // though it was never marked stopped.
         LoopState.Terminate -> return
         else -> {}
       }
       // Stops a run that was already executing when stopLoop ran on another thread from posting
       // itself again.
       if (mIsLoopStopped) {
         return
       }
       // Removes any copy queued by a startLoop call made during call(), so only one pending run
       // remains.
       getLoopHandler().removeCallbacks(this)
       val interval = getLoopInterval()
       // An interval of zero or less makes each startLoop produce a single run.
       if (interval > 0) {
         getLoopHandler().postDelayed(this, interval)
       }
     }
   }

   /**
    * 设置配置
    */
   fun setMonitorConfig(config: C) {
     this.mMonitorConfig = config
   }

   /**
    * 开始监控
    */
   open fun startLoop(clearQueue: Boolean = true, postAtFront: Boolean = false, delayMillis: Long = 0) {
     // With clearQueue set to false, a pending run stays queued next to the new one.
     if (clearQueue) {
       getLoopHandler().removeCallbacks(mLoopRunnable)
     }
     // Cleared before posting, so a run that starts at once already sees the loop going.
     mIsLoopStopped = false
     if (postAtFront) {
       getLoopHandler().postAtFrontOfQueue(mLoopRunnable)
     } else {
       getLoopHandler().postDelayed(mLoopRunnable, delayMillis)
     }
   }

   /**
    * 停止监控
    */
   open fun stopLoop() {
     mIsLoopStopped = true
     getLoopHandler().removeCallbacks(mLoopRunnable)
   }

   /**
    * 循环所用到的 Handler
    */
   protected open fun getLoopHandler(): Handler {
     // 默认使用 LOOP_THREAD
     return LoopThread.LOOP_HANDLER
   }

   /**
    * 获取循环间隔时间
    */
   protected open fun getLoopInterval(): Long {
     return DEFAULT_LOOP_INTERVAL
   }

   /**
    * 循环状态
    */
   sealed class LoopState {
     object Continue : LoopState()
     object Terminate : LoopState()
   }

   companion object {
     /**
      * Equals 10,000 milliseconds.
      */
     const val DEFAULT_LOOP_INTERVAL = 10 * 1000L // 默认循环间隔 10s
   }
}
