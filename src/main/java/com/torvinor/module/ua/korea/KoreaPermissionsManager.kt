/*
 * Decides whether a one-time permissions notice applies to a logged-in, non-guest user in an
 * oversea configuration with country code kr, then fetches the permission groups and shows them
 * through a replaceable UI. A caller records a trigger with markPendingTrigger and later consumes
 * it, then calls show, which fetches with a timeout and registers UI elements built from the
 * fetched groups. All mutable state is meant to be touched on the main thread, so the public entry
 * points re-post themselves onto the main looper. requestId is bumped on each fetch and on cancel,
 * so async results, the timeout and UI listeners carrying an older id are ignored. Every session
 * end clears state and runs each queued callback once, except cancel, which drops them unrun.
 */
package com.torvinor.module.ua.korea

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.DefaultActivityLikeListener
import com.landaren.combo.plugin.ui.IElementsManager
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import java.util.Locale

object KoreaPermissionsManager {

    const val TAG = "KoreaPermissions"
    /**
     * Matched against KoreaPermissionGroup.type to split groups into required and optional lists;
     * a group with any other type lands in neither.
     */
    const val TYPE_OPTIONAL = 0
    const val TYPE_REQUIRED = 1
    /**
     * If no result arrives within 5 s, the queued callbacks run anyway and a late result is
     * dropped because isFetching is already false.
     */
    const val FETCH_TIMEOUT_MS = 5_000L
    /**
     * A failure with this code is final: resolved is saved so shouldShow stops passing, while any
     * other code leaves the pending-retry flag set.
     */
    const val KR_PERMISSION_UNAVAILABLE = -115

    /**
     * Used both to hop onto the main thread and to schedule the fetch timeout.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Bumped for every new request so that stale async results are ignored.
    @Volatile
    private var requestId = 0L

    /**
     * While isFetching or isShowing is true, show only queues its callback and joins the running
     * session.
     */
    private var isFetching = false
    private var isShowing = false
    /**
     * Set from a successful fetch and read by registerDefaultKoreaPermissionsUI; cleared whenever
     * a session ends.
     */
    internal var pendingGroups: List<KoreaPermissionGroup>? = null
        private set
    private var timeoutRunnable: Runnable? = null
    /**
     * Completion callbacks of every show call joined to the current session, drained once by
     * takePendingCallbacks.
     */
    private val pendingCloseCallbacks = mutableListOf<() -> Unit>()

    @Volatile
    private var pendingUserId: String? = null

    fun markPendingTrigger(uid: String?, countryCode: String?, isGuest: Boolean) {
        // Overwrites any earlier mark, so a failing check clears a previous user's trigger.
        pendingUserId = if (shouldShow(uid, countryCode, isGuest)) uid else null
    }

    fun consumePendingTrigger(uid: String?): Boolean {
        // Returns true at most once per mark; a null or empty uid never matches.
        return if (!uid.isNullOrEmpty() && uid == pendingUserId) {
            pendingUserId = null
            true
        } else {
            false
        }
    }

    fun clearPendingTrigger(uid: String?) {
        // Clears only when the same uid was marked.
        if (uid == pendingUserId) pendingUserId = null
    }

    fun cancelPendingLogin() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, the current id is captured and the posted retry runs only if no
            // new request started meanwhile, e.g. captured 3 but show moved it to 4, so nothing is
            // cancelled.
            val id = requestId
            handler.post { if (id == requestId) cancelPendingLogin() }
            return
        }
        pendingUserId = null
        // Read before isShowing is reset, because whether to close the UI depends on the prior
        // value.
        val shouldCloseUI = isShowing
        // Invalidates the in-flight fetch callbacks, timeout and UI listeners that captured the
        // old id.
        requestId += 1
        cancelTimeout()
        isFetching = false
        isShowing = false
        pendingGroups = null
        // Queued callbacks are discarded without running.
        pendingCloseCallbacks.clear()
        if (shouldCloseUI) {
            try {
                ReplaceableUIManager.closeUserInterface("Combo.KoreaPermissions")
            } catch (t: RuntimeException) {
                ComboLog.i("KoreaPermissions cancel UI close failed", t)
            }
        }
    }

    fun shouldShow(uid: String?, countryCode: String?, isGuest: Boolean = false): Boolean {
        // Example: uid "u1", country " KR ", oversea config, none of agreed/shown/resolved saved,
        // no pending retry and no preexisting data gives true, since " KR " normalizes to "kr".
        if (uid.isNullOrEmpty() || isGuest) return false
        val config = ConfigCenter.currentConfig()
        if (!config.isOversea) return false

        val normalizedCountry = countryCode?.trim()?.lowercase(Locale.ROOT)
        if (normalizedCountry != "kr") return false
        if (KoreaPermissionsRepository.isAgreed()
            || KoreaPermissionsRepository.isShown()
            || KoreaPermissionsRepository.isResolved()
        ) {
            return false
        }
        // Agreed, shown or resolved always wins; a pending retry then overrides the
        // preexisting-data check.
        if (KoreaPermissionsRepository.isPendingRetry()) {
            return true
        }
        return !KoreaPermissionsRepository.hadPreexistingUaData()
    }

    fun show(onFinished: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { show(onFinished) }
            return
        }
        if (isFetching || isShowing) {
            pendingCloseCallbacks.add(onFinished)
            return
        }
        val url = KoreaPermissionsRepository.permissionsUrl()
        // With no URL the session never starts: resolved is saved and the callback runs at once.
        if (url == null) {
            ComboLog.i("KoreaPermissions URL unavailable, retry=false")
            KoreaPermissionsRepository.saveResolved()
            onFinished()
            return
        }
        pendingCloseCallbacks.add(onFinished)
        isFetching = true
        // Incremented before capture so this fetch's callbacks and timeout carry the new id.
        val id = ++requestId
        // Saved before fetching, so a deferred failure or timeout keeps shouldShow passing on
        // later attempts.
        KoreaPermissionsRepository.savePendingRetry()
        timeoutRunnable = Runnable {
            // Ends the session without saving resolved, so the retry flag stays set.
            if (isFetching && id == requestId) {
                ComboLog.i("KoreaPermissions fetch timed out")
                finishCallbacks()
            }
        }
        handler.postDelayed(timeoutRunnable!!, FETCH_TIMEOUT_MS)
        try {
            KoreaPermissionsRepository.fetchPermissions(
                url,
                object : ComboResponseCallback<List<KoreaPermissionGroup>?>() {
                    override fun onSuccess(groups: List<KoreaPermissionGroup>?) {
                        handler.post {
                            // Results are posted to the main thread and dropped after a timeout,
                            // cancel or newer request.
                            if (!isFetching || id != requestId) return@post
                            cancelTimeout()
                            isFetching = false
                            // Only null skips the UI; an empty list still shows it, with the list
                            // elements hidden.
                            if (groups == null) {
                                ComboLog.i("KoreaPermissions response has no valid permissions, skip UI")
                                KoreaPermissionsRepository.saveResolved()
                                finishCallbacks()
                                return@post
                            }
                            // Set before showDefaultUI because element registration reads
                            // pendingGroups and the show path checks isShowing.
                            isShowing = true
                            pendingGroups = groups
                            ComboLog.i("KoreaPermissions show requested: groups=${groups.size}")
                            try {
                                showDefaultUI()
                            } catch (t: RuntimeException) {
                                ComboLog.i("KoreaPermissions show UI failed", t)
                                finishCallbacks()
                            }
                        }
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        handler.post {
                            if (!isFetching || id != requestId) return@post
                            if (errCode == KR_PERMISSION_UNAVAILABLE) {
                                ComboLog.i("KoreaPermissions unavailable: code=$errCode, retry=false")
                                KoreaPermissionsRepository.saveResolved()
                            } else {
                                ComboLog.i("KoreaPermissions fetch deferred: code=$errCode, retry=true")
                            }
                            finishCallbacks()
                        }
                    }
                },
            )
        } catch (t: RuntimeException) {
            ComboLog.i("KoreaPermissions fetch setup failed", t)
            finishCallbacks()
        }
    }

    internal fun cancelTimeout() {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Copies and clears before any callback runs, so a callback that calls show again starts a
     * fresh session instead of joining the list being iterated.
     */
    private fun takePendingCallbacks(): List<() -> Unit> {
        cancelTimeout()
        isFetching = false
        isShowing = false
        pendingGroups = null
        return pendingCloseCallbacks.toList().also { pendingCloseCallbacks.clear() }
    }

    private fun runCallbacks(callbacks: List<() -> Unit>) {
        // Each callback is isolated: one throwing a RuntimeException does not stop the rest.
        callbacks.forEach {
            try {
                it()
            } catch (t: RuntimeException) {
                ComboLog.i("KoreaPermissions completion callback failed", t)
            }
        }
    }

    internal fun finishCallbacks() {
        runCallbacks(takePendingCallbacks())
    }

    internal fun showDefaultUI() {
        // The default implementation and elements are registered again on every show, so they
        // reflect the current pendingGroups.
        registerDefaultKoreaPermissionsUI()
        val interfaceEvent = ReplaceableUIManager.getInterfaceEvent("Combo.KoreaPermissions")
        val id = requestId
        interfaceEvent.registerActivityLikeListener(object : DefaultActivityLikeListener() {
            // Back press counts as a dismissal and saves agreed, same as confirm.
            override fun onBackPressed() {
                if (id == requestId) onDismissed(true)
            }

            override fun onDestroyed() {
                // Destruction without a dismissal ends the session without saving agreed.
                if (isShowing && id == requestId) finishCallbacks()
            }
        })
        ReplaceableUIManager.showUserInterface("Combo.KoreaPermissions")
        // Only non-activity events are marked shown here.
        if (isShowing && interfaceEvent !is BaseActivityComboUIEvent<*>) onShown()
    }

    fun onShown() {
        // Saves shown at most once and only while a session is showing.
        if (isShowing && !KoreaPermissionsRepository.isShown()) {
            KoreaPermissionsRepository.saveShown()
            ComboLog.i("KoreaPermissions shown")
        }
    }

    fun onDismissed(byBackPress: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { onDismissed(byBackPress) }
            return
        }
        // Also guards against double completion: callbacks are taken before closing, so
        // onDestroyed from the close sees isShowing false.
        if (!isShowing) return
        ComboLog.i("KoreaPermissions dismissed byBackPress=$byBackPress")
        KoreaPermissionsRepository.saveAgreed()
        val callbacks = takePendingCallbacks()
        try {
            ReplaceableUIManager.closeUserInterface("Combo.KoreaPermissions")
        } catch (t: RuntimeException) {
            ComboLog.i("KoreaPermissions close UI failed", t)
        } finally {
            // Runs in finally so callbacks fire even if closing throws something the catch does
            // not handle.
            runCallbacks(callbacks)
        }
    }

    private fun registerDefaultKoreaPermissionsUI() {
        ReplaceableUIManager.registerDefaultInterfaceImpl(object : BaseActivityComboUIEvent<IUILifecycle>("Combo.KoreaPermissions") {
            override fun show() {
                val activity = ComboApplication.getCurrentActivity()
                // Without a usable foreground activity the session ends instead of waiting for a
                // UI that never appears.
                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    ComboLog.i("KoreaPermissions no foreground activity to show permissions")
                    finishCallbacks()
                    return
                }
                try {
                    val intent = Intent(activity, KoreaPermissionsActivity::class.java).apply {
                        // NEW_TASK lets the intent start from any context; CLEAR_TOP reuses an
                        // existing instance on top of the stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(activity, intent)
                } catch (t: RuntimeException) {
                    ComboLog.i("KoreaPermissions start activity failed", t)
                    finishCallbacks()
                }
            }

            override fun getLifecyclePresenter(): IUILifecycle = IUILifecycle.NONE

            override fun closeActivity(activity: Activity) {
                activity.finish()
            }
        })

        val elementsManager = ReplaceableUIManager.getInterfaceEvent("Combo.KoreaPermissions").elementsManager()
        // Example: groups [type 1 with [a,b], type 0 with [c], type 1 with null permissions] give
        // required [a,b] and optional [c]; null groups give two empty lists.
        val groups = pendingGroups.orEmpty()
        val requiredPermissions = groups.filter { it.type == TYPE_REQUIRED }.flatMap { it.permissions.orEmpty() }
        val optionalPermissions = groups.filter { it.type == TYPE_OPTIONAL }.flatMap { it.permissions.orEmpty() }

        registerSimpleElement(elementsManager, "Combo.KoreaPermissions.Title", KoreaPermissionsI18n.title())
        registerSimpleElement(elementsManager, "Combo.KoreaPermissions.Notice", KoreaPermissionsI18n.description())
        registerGroupList(elementsManager, requiredPermissions, optionalPermissions)
        registerSimpleElement(elementsManager, "Combo.KoreaPermissions.Description", KoreaPermissionsI18n.description())
        // Section titles are visible only when their list has entries.
        registerSimpleElement(elementsManager, "Combo.KoreaPermissions.RequiredTitle", KoreaPermissionsI18n.requiredTitle(), requiredPermissions.isNotEmpty())
        registerSimpleElement(elementsManager, "Combo.KoreaPermissions.OptionalTitle", KoreaPermissionsI18n.optionalTitle(), optionalPermissions.isNotEmpty())
        registerPermissionList(elementsManager, "Combo.KoreaPermissions.RequiredPermissionList", requiredPermissions, TYPE_REQUIRED)
        registerPermissionList(elementsManager, "Combo.KoreaPermissions.OptionalPermissionList", optionalPermissions, TYPE_OPTIONAL)
        registerConfirmElement(elementsManager, "Combo.KoreaPermissions.ConfirmButton", KoreaPermissionsI18n.confirm())
    }

    private fun registerGroupList(
        elementsManager: IElementsManager,
        required: List<KoreaPermission>,
        optional: List<KoreaPermission>,
    ) {
        val text = KoreaPermissionsEntityHelper.toPuiGroupListText(
            required,
            optional,
            KoreaPermissionsI18n.requiredTitle(),
            KoreaPermissionsI18n.optionalTitle(),
        )
        // The group list is visible when either list has entries; list elements get type 1, unlike
        // the simple elements.
        ComboElementFactory.baseElement(
            "Combo.KoreaPermissions.GroupList",
            { _, _ -> },
            text,
            required.isNotEmpty() || optional.isNotEmpty(),
            null,
        ).apply {
            this.type = 1
            elementsManager.registerElement(this)
        }
    }

    private fun registerPermissionList(
        elementsManager: IElementsManager,
        id: String,
        permissions: List<KoreaPermission>,
        type: Int,
    ) {
        val text = KoreaPermissionsEntityHelper.toPuiListText(permissions, type)
        ComboElementFactory.baseElement(
            id,
            { _, _ -> },
            text,
            permissions.isNotEmpty(),
            null,
        ).apply {
            this.type = 1
            elementsManager.registerElement(this)
        }
    }

    /**
     * Simple elements carry a no-op click handler and are visible unless told otherwise.
     */
    private fun registerSimpleElement(
        elementsManager: IElementsManager,
        id: String,
        text: String = "",
        visible: Boolean = true,
    ) {
        elementsManager.registerElement(
            ComboElementFactory.baseElement(
                id,
                { _, _ -> },
                text,
                visible,
                null,
            )
        )
    }

    private fun registerConfirmElement(
        elementsManager: IElementsManager,
        id: String,
        title: String,
    ) {
        // Confirming ends the session through onDismissed(false), which saves agreed and closes
        // the UI.
        elementsManager.registerElement(
            ComboElementFactory.baseElement(
                id,
                { _, _ -> onDismissed(false) },
                title,
                true,
                null,
            )
        )
    }
}
