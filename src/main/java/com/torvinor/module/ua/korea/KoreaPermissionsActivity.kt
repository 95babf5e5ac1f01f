/*
 * Shows the pending permission groups in a fullscreen activity and re-renders them when the screen
 * size changes. onCreateSafe sets the theme, matches the game's orientation and renders once.
 * After that, configuration changes only mark a redraw as pending. A single delayed check runs
 * once the window has focus, compares the display size with the size recorded at the last render,
 * and calls showPermissions again only if they differ. Every method first asks the redirect hook
 * whether to hand the call to the patch runtime.
 */
package com.torvinor.module.ua.korea

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.korea.view.KoreaPermissionsLayout
import com.torvinor.support.base.BaseUIEventActivity
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class KoreaPermissionsActivity : BaseUIEventActivity() {
    companion object {
        // Hotfix redirect hook, set by the patch runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Identity hash of this instance, written into every log line so entries from an activity
     * recreated after a configuration change can be told apart.
     */
    private val instanceId = System.identityHashCode(this)
    /**
     * The one delayed layout check posted on the decor view; it is replaced on each schedule and
     * cleared when it runs or the activity is destroyed.
     */
    private var redrawRunnable: Runnable? = null
    /**
     * Set by a configuration change and cleared only when a focused check actually runs, so a
     * change that arrives without focus is picked up on the next focus gain.
     */
    private var redrawPending = false
    /**
     * Display size captured right after the last render; the delayed check skips re-rendering
     * while the current size still equals it.
     */
    private var renderedWidth = 0
    private var renderedHeight = 0

    override fun onCreateSafe(savedInstanceState: Bundle?) {
        // When the hook reports index 0, the dispatched call replaces the whole body; the other
        // methods follow the same pattern with their own indices.
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, savedInstanceState)
                return
            }
        }
        // The theme is applied before the base setup and before any content view is created, since
        // a theme set after views exist does not restyle them.
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        super.onCreateSafe(savedInstanceState)
        // Orientation is requested before the first render so the layout is built for the game's
        // orientation.
        matchGameOrientation()
        ComboLog.i(
            "KoreaPermissions activity created: instance=$instanceId, restored=${savedInstanceState != null}, " +
                orientationState()
        )
        showPermissions("create")
    }

    override fun onResume() {
        m__m?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                return
            }
        }
        super.onResume()
        ComboLog.i("KoreaPermissions onResume: instance=$instanceId, ${orientationState()}")
    }

    override fun onPause() {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, *ArrayHelper.EMPTY)
                return
            }
        }
        ComboLog.i("KoreaPermissions onPause: instance=$instanceId, ${orientationState()}")
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, newConfig)
                return
            }
        }
        super.onConfigurationChanged(newConfig)

        ComboLog.i(
            "KoreaPermissions configuration changed: instance=$instanceId, " +
                "newOrientation=${newConfig.orientation}, " +
                "newWidthDp=${newConfig.screenWidthDp}, " +
                "newHeightDp=${newConfig.screenHeightDp}, " +
                "focus=${hasWindowFocus()}, ${orientationState()}"
        )
        // The flag is marked first so the work is not lost: without focus the check waits for
        // onWindowFocusChanged, which reschedules whenever this flag is set.
        redrawPending = true
        if (hasWindowFocus()) {
            scheduleRedraw()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(4, this, hasFocus)
                return
            }
        }
        super.onWindowFocusChanged(hasFocus)
        ComboLog.i(
            "KoreaPermissions window focus: instance=$instanceId, hasFocus=$hasFocus, " +
                "redrawPending=$redrawPending, ${orientationState()}"
        )
        if (hasFocus) {
            // Called on every focus gain, not only the first one.
            KoreaPermissionsManager.onShown()
            if (redrawPending) {
                scheduleRedraw()
            }
        }
    }

    override fun onDestroy() {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(5, this, *ArrayHelper.EMPTY)
                return
            }
        }

        ComboLog.i(
            "KoreaPermissions activity destroyed: instance=$instanceId, " +
                "changingConfigurations=$isChangingConfigurations, finishing=$isFinishing"
        )
        // Removes any posted check so it cannot run after destruction; the runnable also tests
        // isDestroyed as a second guard.
        redrawRunnable?.let(window.decorView::removeCallbacks)
        redrawRunnable = null
        super.onDestroy()
    }

    private fun orientationState(): String {
        m__m?.let {
            if (it.isRedirect(6)) {
                return it.invocationDispatch(6, this, *ArrayHelper.EMPTY) as String
            }
        }

        // The game activity is read only when the SDK reports it is initialised; otherwise its
        // fields log as null.
        val gameActivity = SDKConfig.getInstance().takeIf { it.activityInit() }?.activity
        val displayMetrics = resources.displayMetrics
        return "orientation=${resources.configuration.orientation}, " +
            "requested=$requestedOrientation, " +
            "gameOrientation=${gameActivity?.resources?.configuration?.orientation}, " +
            "gameRequested=${gameActivity?.requestedOrientation}, " +
            "size=${displayMetrics.widthPixels}x${displayMetrics.heightPixels}, " +
            "rendered=${renderedWidth}x${renderedHeight}"
    }

    private fun matchGameOrientation() {
        m__m?.let {
            if (it.isRedirect(7)) {
                it.invocationDispatch(7, this, *ArrayHelper.EMPTY)
                return
            }
        }

        val gameActivity = SDKConfig.getInstance().takeIf { it.activityInit() }?.activity
        // With no game activity the request counts as UNSPECIFIED, which falls through to the
        // configuration-based branch.
        val gameRequestedOrientation = gameActivity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // A game that disables rotation gets a fixed orientation instead of a sensor-driven one
        val keepFixedRotation = gameRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR ||
            gameRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // Explicit landscape or portrait requests are copied as they are; any other request is
        // derived from the game's current configuration. For example, UNSPECIFIED while in
        // portrait gives SENSOR_PORTRAIT, NOSENSOR in landscape gives LANDSCAPE, and with no game
        // activity the configuration is null, so LOCKED is used.
        val targetOrientation = when (gameRequestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> gameRequestedOrientation

            else -> when (gameActivity?.resources?.configuration?.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (keepFixedRotation) {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    if (keepFixedRotation) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                }

                else -> ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }

        // If the platform throws IllegalStateException for this request, it is logged and the
        // activity keeps its current orientation.
        try {
            requestedOrientation = targetOrientation
            ComboLog.i(
                "KoreaPermissions orientation: instance=$instanceId, " +
                    "game=$gameRequestedOrientation, applied=$targetOrientation"
            )
        } catch (e: IllegalStateException) {
            ComboLog.i("KoreaPermissions orientation request rejected: ${e.javaClass.simpleName}")
        }
    }

    private fun scheduleRedraw() {
        m__m?.let {
            if (it.isRedirect(8)) {
                it.invocationDispatch(8, this, *ArrayHelper.EMPTY)
                return
            }
        }

        val decorView = window.decorView
        // Cancelling the previous runnable keeps at most one check queued, so a burst of
        // configuration changes collapses into one check 150 ms after the last change.
        redrawRunnable?.let(decorView::removeCallbacks)
        ComboLog.i("KoreaPermissions layout check scheduled: instance=$instanceId, ${orientationState()}")
        redrawRunnable = Runnable {
            m__m?.let {
                if (it.isRedirect(10)) {
                    it.invocationDispatch(10, null, this@KoreaPermissionsActivity)
                    return@Runnable
                }
            }
            // Cleared first so a later scheduleRedraw does not try to remove a callback that has
            // already run.
            redrawRunnable = null
            // Returning here leaves redrawPending true, so regaining focus schedules the check
            // again.
            if (!hasWindowFocus() || isFinishing || isDestroyed) {
                ComboLog.i(
                    "KoreaPermissions layout check deferred: instance=$instanceId, " +
                        "focus=${hasWindowFocus()}, finishing=$isFinishing, destroyed=$isDestroyed"
                )
                return@Runnable
            }
            redrawPending = false
            val displayMetrics = resources.displayMetrics
            // Compared in pixels against the size recorded at the last render: a rotation from
            // 1080x2340 to 2340x1080 re-renders, while a change that leaves both values equal does
            // not.
            if (displayMetrics.widthPixels == renderedWidth && displayMetrics.heightPixels == renderedHeight) {
                ComboLog.i("KoreaPermissions layout resize skipped: instance=$instanceId, size unchanged")
                return@Runnable
            }
            ComboLog.i(
                "KoreaPermissions layout resize: instance=$instanceId, " +
                    "${renderedWidth}x$renderedHeight -> ${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
            )
            showPermissions("resize")
        }.also { decorView.postDelayed(it, 150) }
    }

    private fun showPermissions(reason: String) {
        m__m?.let {
            if (it.isRedirect(9)) {
                it.invocationDispatch(9, this, reason)
                return
            }
        }

        val dataList = KoreaPermissionsManager.pendingGroups
        // With nothing to show, the activity closes itself; this also applies when a resize
        // re-render finds the groups gone.
        if (dataList.isNullOrEmpty()) {
            ComboLog.i("KoreaPermissions render skipped: instance=$instanceId, reason=$reason, no groups")
            finish()
            return
        }

        ComboLog.i(
            "KoreaPermissions render: instance=$instanceId, reason=$reason, " +
                "groups=${dataList.size}, ${orientationState()}"
        )

        // Groups whose type matches neither constant are not shown.
        val requiredList = dataList.filter { it.type == KoreaPermissionsEntityHelper.TYPE_REQUIRED }
        val optionalList = dataList.filter { it.type == KoreaPermissionsEntityHelper.TYPE_OPTIONAL }

        // Merges all groups of one type into one: the first group is copied with every group's
        // permissions joined in order, so required groups [A,B] and [C] become the first group's
        // fields with [A,B,C]. If there is no group of a type, the result is null.
        val requiredGroup = requiredList.reduceOrNull { acc, group ->
            acc.copy(permissions = (acc.permissions.orEmpty() + group.permissions.orEmpty()))
        }
        val optionalGroup = optionalList.reduceOrNull { acc, group ->
            acc.copy(permissions = (acc.permissions.orEmpty() + group.permissions.orEmpty()))
        }

        // Replaces the whole content view on each call, so a resize builds a fresh layout.
        setContentView(KoreaPermissionsLayout(this, requiredGroup, optionalGroup))
        // Recorded after rendering so the delayed check compares against the size this layout was
        // built for.
        renderedWidth = resources.displayMetrics.widthPixels
        renderedHeight = resources.displayMetrics.heightPixels
        ComboLog.i(
            "KoreaPermissions rendered: instance=$instanceId, reason=$reason, " +
                "size=${renderedWidth}x$renderedHeight"
        )
    }

}
