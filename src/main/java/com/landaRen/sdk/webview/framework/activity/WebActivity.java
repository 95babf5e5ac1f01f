/*
 * Shows an already built ContentWebView full screen in its own activity on top of the engine; the
 * view is found by the webview_name intent extra. onCreate checks the holder, attaches the view
 * and applies orientation, cutout and immersive window settings. It then hooks an optional caller
 * layout listener, starts keyboard tracking and the watermark, and last marks the engine
 * unreachable in EngineMessageRelay. finish and close tell the engine once, through
 * OnGetWebViewPageBeforeHide, that the page is going away. onDestroy then tears the view down and
 * releases the mark so queued engine messages can flush.
 */
package com.landaRen.sdk.webview.framework.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.torvinor.support.base.BaseLifeCyleActivity;
import com.torvinor.support.base.utils.WindowUtils;
import com.torvinor.support.basewebview.ObjectWrapperForBinder;
import com.torvinor.support.basewebview.h5log.WebviewH5Log;
import com.torvinor.support.basewebview.h5log.WebviewType;
import com.torvinor.support.basewebview.joypad.JoyPadConfig;
import com.landaRen.sdk.webview.MiHoYoWebview;
import com.landaRen.sdk.webview.R;
import com.landaRen.sdk.webview.common.system.software.keyboard.KeyboardHeightProvider;
import com.landaRen.sdk.webview.common.system.software.keyboard.OnKeyboardChangedListener;
import com.landaRen.sdk.webview.common.utils.EngineMessageRelay;
import com.landaRen.sdk.webview.common.utils.LogUtils;
import com.landaRen.sdk.webview.common.utils.UnityUtils;
import com.landaRen.sdk.webview.common.view.ContentWebView;
import com.landaRen.sdk.webview.entity.GameFrame;
import com.landaRen.sdk.webview.framework.ContentWebViewHolder;
import com.landaRen.support.utils.StatusBarUtils;
import com.landaren.combo.framework.ComboInternal;
import com.landaren.combo.framework.InvokeNotify;
import com.landaren.combo.interf.IWaterMarkModuleInternal;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Add webView to an activity hosted by unity
 */
public class WebActivity extends BaseLifeCyleActivity implements OnKeyboardChangedListener {
    public static RuntimeDirector m__m;

    /**
     * Taken from the holder in onCreate and only attached when it has no parent, because a view
     * can belong to one parent at a time.
     */
    public ContentWebView contentWebView;
    /**
     * Created in onCreate and started after the view is attached; it reports to this activity only
     * while the activity is resumed.
     */
    public KeyboardHeightProvider provider;
    /**
     * Used both as the lookup key for the holder and as the engine game object that receives the
     * hide message; it stays null when the intent lacks the extra.
     */
    public String name;
    /**
     * Bound to the main looper so setFrame can be called from any thread and still change layout
     * on the UI thread.
     */
    public Handler mainHandler;
    /**
     * When false, back presses are swallowed entirely: the page history is not walked and the page
     * does not close.
     */
    public boolean backEnabled = true;

    /**
     * 是否已向 Unity 发送 OnGetWebViewPageBeforeHide，避免 finish/close 重复发送
     */
    public boolean unityMessageBeforeHideSent;

    /**
     * 是否已调用 EngineMessageRelay.onEngineUnreachable 打上引擎断连标记
     * onDestroy用它决定是否要对称地调onEngineReachable，避免未完成onCreate的Activity使计数失衡
     */
    public boolean engineUnreachableMarked;

    /**
     * True only when the intent asks for portrait, and it selects the exit animation in
     * onExitAnim.
     */
    public boolean isPortrait;

    /**
     * Each early return finishes before engineUnreachableMarked is set, so onDestroy never
     * releases a mark this instance did not take.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Starts each instance with the hide message unsent, so finish or close sends it exactly
        // once.
        this.unityMessageBeforeHideSent = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowUtils.INSTANCE.onWindowCreate(getWindow());
        mainHandler = new Handler(getMainLooper());
        Intent intent = getIntent();
        // These early finish() calls still go through the overridden finish, which sends the hide
        // message once there is a name. They run before this instance marks the engine unreachable.
        if (intent == null || !intent.hasExtra("webview_name")) {
            finish();
            return;
        }
        this.name = intent.getStringExtra("webview_name");
        ContentWebViewHolder holder = MiHoYoWebview.get(name);
        if (holder == null) {
            finish();
            return;
        }
        this.contentWebView = holder.getContentWebView();
        // setContentView would throw for a view that already has a parent, so that case is
        // reported and the activity finishes instead.
        if (this.contentWebView != null && this.contentWebView.getParent() != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("error_msg", "contentWebView had be used");
            WebviewH5Log.INSTANCE.h5Report("webview_exception_in_webactivity_report",
                    name, data, WebviewType.WEBVIEW_TYPE_ACTIVITY);
            finish();
            return;
        }
        contentWebView.setActivity(this);
        Window window = getWindow();
        StatusBarUtils.setTransparent(this);
        hideSystemUI();
        setContentView(contentWebView);
        // The decor view, rather than the content frame, is handed to the web view as the
        // container for video display.
        contentWebView.setVideoShowParentView((ViewGroup)window.getDecorView());

        // These flags let content lay out behind the status bar, and SHORT_EDGES lets it extend
        // into the cutout on the short sides. prepareWindow later reads this mode back to decide
        // whether portrait pages adapt to the cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {// android 9+ 全屏
            // 全面屏适配，向shortEdges设置，可以向短边两侧同时延伸
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        isPortrait = false;
        // Only the two known direction strings change the requested orientation. Any other value
        // leaves the default orientation, but prepareWindow still runs for it.
        if (intent.hasExtra("oritentation")) {
            String direction = intent.getStringExtra("oritentation");
            if (TextUtils.equals(com.landaRen.sdk.webview.constants.Window.WinDirection.LANDSCAPE.get(), direction)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (TextUtils.equals(com.landaRen.sdk.webview.constants.Window.WinDirection.PORTRAIT.get(), direction)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                isPortrait = true;
            }
            prepareWindow(direction);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // 把调用方传入的全局布局监听挂到 DecorView 上
            IBinder binder = bundle.getBinder("global_listener");
            // Only a binder wrapping an OnGlobalLayoutListener is used and anything else is
            // ignored. The wrapper below forwards each layout pass of the decor view to the
            // caller's listener.
            if (binder instanceof ObjectWrapperForBinder) {
                final Object listener = ((ObjectWrapperForBinder) binder).getData();
                if (listener instanceof ViewTreeObserver.OnGlobalLayoutListener) {
                    window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public static RuntimeDirector m__m;

                        @Override
                        public void onGlobalLayout() {
                            RuntimeDirector runtimeDirector = m__m;
                            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                                runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY);
                                return;
                            }
                            ((ViewTreeObserver.OnGlobalLayoutListener) listener).onGlobalLayout();
                        }
                    });
                }
            }
        }
        this.provider = new KeyboardHeightProvider(this);
        // Posting to the view delays start until the view is attached to the window that
        // setContentView just filled.
        contentWebView.post(new Runnable() {
            public static RuntimeDirector m__m;

            @Override
            public void run() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY);
                } else {
                    provider.start();
                }
            }
        });
        // 开启WebView的时候盖上水印
        IWaterMarkModuleInternal waterMarkModuleInternal = ComboInternal.INSTANCE.waterMarkModuleInternal();
        Window currentWindow = getWindow();
        if (waterMarkModuleInternal != null && currentWindow != null) {
            waterMarkModuleInternal.coverWaterMark(currentWindow);
        }
        // 至此 WebActivity 创建完成，标记引擎不可达，对应onDestroy的Reachable
        this.engineUnreachableMarked = true;
        EngineMessageRelay.onEngineUnreachable();
    }

    /**
     * Sends OnGetWebViewPageBeforeHide at most once per instance, whichever of close, hide, back
     * or an early onCreate exit arrives first; without a name there is no target and nothing is
     * sent. After this instance has marked the engine unreachable, the relay may queue the
     * message, and it then goes out from onDestroy once the depth returns to zero.
     */
    @Override
    public void finish() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, ArrayHelper.EMPTY);
            return;
        }
        if (!unityMessageBeforeHideSent && name != null) {
            UnityUtils.sendUnityMessage(name, "OnGetWebViewPageBeforeHide", "");
            unityMessageBeforeHideSent = true;
        }
        super.finish();
    }

    /**
     * The view, keyboard tracking and watermark are released before the unreachable mark. Any
     * flushed messages, including a queued hide message, therefore reach the engine after the page
     * has been torn down.
     */
    @Override
    public void onDestroy() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, ArrayHelper.EMPTY);
            return;
        }
        super.onDestroy();
        if (contentWebView != null) {
            contentWebView.destroy();
        }
        if (provider != null) {
            provider.close();
        }
        IWaterMarkModuleInternal waterMarkModuleInternal = ComboInternal.INSTANCE.waterMarkModuleInternal();
        Window currentWindow = getWindow();
        if (waterMarkModuleInternal != null && currentWindow != null) {
            waterMarkModuleInternal.removeWaterMark(currentWindow);
        }
        // For the page with this exact name, the close is also announced through InvokeNotify with
        // a uniwebview close address.
        if (Objects.equals(name, "open_url_with_login_status")) {
            InvokeNotify.INSTANCE.notify("uniwebview", "uniwebview://close");
        }
        // 断连标记对称还原
        if (this.engineUnreachableMarked) {
            // Clearing the flag before the release keeps a repeated onDestroy from lowering the
            // depth twice.
            this.engineUnreachableMarked = false;
            EngineMessageRelay.onEngineReachable();
        }
    }

    /**
     * Detaching the observer while paused stops keyboard changes from reaching onChange until
     * onResume sets it again.
     */
    @Override
    public void onPause() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, ArrayHelper.EMPTY);
            return;
        }
        super.onPause();
        if (provider != null) {
            provider.setKeyboardHeightObserver(null);
        }
    }

    @Override
    public void onResume() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, ArrayHelper.EMPTY);
            return;
        }
        super.onResume();
        if (provider != null) {
            provider.setKeyboardHeightObserver(this);
        }
        // Pushes the joypad configuration to the page on every resume, not only on the first show.
        contentWebView.notifyWebJoyPadConfig();
    }

    /**
     * With page animations on, portrait pages fade out with alpha_out and other pages with the
     * platform fade_out. With no view, or animations off, the base class animation runs.
     */
    @Override
    public void onExitAnim() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, ArrayHelper.EMPTY);
        } else if (null != contentWebView && contentWebView.webviewAnimationEnable()) {
            if (isPortrait) {
                overridePendingTransition(0, R.anim.alpha_out);
            } else {
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        } else {
            super.onExitAnim();
        }
    }

    public void setBackEnabled(boolean backEnabled) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, backEnabled);
            return;
        }
        // Read on every back press by onBackInvoked, so a change takes effect at the next press.
        this.backEnabled = backEnabled;
    }

    /**
     * 隐藏状态栏与导航栏，进入沉浸模式
     */
    private void hideSystemUI() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, ArrayHelper.EMPTY);
        } else {
            // IMMERSIVE_STICKY lets swiped-in bars hide again on their own. onWindowFocusChanged
            // calls this again so the flags are reapplied whenever focus changes.
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Finishes at once without the close animation that close and back play.
     */
    public void hide() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, ArrayHelper.EMPTY);
        } else {
            finish();
        }
    }

    /**
     * 主线程进行Frame设置
     */
    public void setFrame(final GameFrame frame) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, frame);
        } else {
            mainHandler.post(new Runnable() {
                public static RuntimeDirector m__m;

                @Override
                public void run() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY);
                        return;
                    }
                    // A null frame is ignored. Otherwise position and size are set in the view's
                    // pixel units, so a frame of x=0, y=100, width 800, height 600 puts the
                    // top-left corner at (0,100) and lays the view out at 800 by 600.
                    if (frame != null) {
                        contentWebView.setX(frame.getX());
                        contentWebView.setY(frame.getY());
                        ViewGroup.LayoutParams layoutParams = contentWebView.getLayoutParams();
                        layoutParams.width = frame.getWidth();
                        layoutParams.height = frame.getHeight();
                        contentWebView.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * 播放关闭动画后关闭页面
     */
    public void close() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(10, this, ArrayHelper.EMPTY);
        } else {
            // The hide message goes out before the animation starts. The flag then stops finish
            // from sending it again when the animation ends.
            if (!unityMessageBeforeHideSent) {
                UnityUtils.sendUnityMessage(name, "OnGetWebViewPageBeforeHide", "");
                unityMessageBeforeHideSent = true;
            }
            // finish runs only when the web view reports that the close animation has ended.
            contentWebView.closeAfterAnimation(new Function0<Unit>() {
                public static RuntimeDirector m__m;

                @Override
                public Unit invoke() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        return (Unit) runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY);
                    } else {
                        finish();
                        return Unit.INSTANCE;
                    }
                }
            });
        }
    }

    /**
     * Sends the legacy back key through the same handling as onBackInvoked.
     */
    @Override
    public void onBackPressed() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            runtimeDirector.invocationDispatch(11, this, ArrayHelper.EMPTY);
        } else {
            onBackInvoked();
        }
    }

    @Override
    public void onBackInvoked() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(12)) {
            runtimeDirector.invocationDispatch(12, this, ArrayHelper.EMPTY);
            return;
        }
        if (!backEnabled) {
            return;
        }
        // Page history is walked first, and the page closes only when there is nothing to go back
        // to. Unlike close, this path sends the hide message from finish after the animation.
        if (null != contentWebView && contentWebView.getWebView().canGoBack()) {
            contentWebView.getWebView().goBack();
        } else if (!isFinishing()) {
            contentWebView.closeAfterAnimation(new Function0<Unit>() {
                public static RuntimeDirector m__m;

                @Override
                public Unit invoke() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        return (Unit) runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY);
                    } else {
                        finish();
                        return Unit.INSTANCE;
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            runtimeDirector.invocationDispatch(13, this, hasFocus);
            return;
        }
        super.onWindowFocusChanged(hasFocus);
        // With joypad support on, focus moves to the inner web view on each focus gain so
        // controller input reaches the page.
        if (hasFocus && JoyPadConfig.INSTANCE.getJoyPadComboEnable()) {
            contentWebView.getWebView().requestFocus();
        }
        hideSystemUI();
    }

    /**
     * Turns the window into a transparent, full screen, hardware accelerated overlay. It runs only
     * when an orientation extra is present, after the requested orientation has been set.
     */
    private void prepareWindow(String direction) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(14)) {
            runtimeDirector.invocationDispatch(14, this, direction);
            return;
        }
        LogUtils.d("Preparing window layout for web view dialog.");
        // 窗口和背景设置
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 背景透明
        // With NOT_TOUCH_MODAL, touches outside the window's bounds go to the windows behind it
        // instead of being consumed here.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // ADJUST_NOTHING keeps the layout fixed when the soft keyboard opens; the page learns the
        // keyboard height through onChange instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // 全屏设置
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 硬件加速
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取显示模式
            int cutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = cutoutMode;
            getWindow().setAttributes(attributes);
            // 竖屏且延伸到刘海区域时适配异形屏
            if (cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    && TextUtils.equals(com.landaRen.sdk.webview.constants.Window.WinDirection.PORTRAIT.get(), direction)) {
                // The listener runs on each insets dispatch and returns the insets unchanged, so
                // it only informs the web view and does not consume them.
                getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    public static RuntimeDirector m__m;

                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        RuntimeDirector runtimeDirector = m__m;
                        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                            return (WindowInsets) runtimeDirector.invocationDispatch(0, this, v, insets);
                        }
                        // WindowInsets 封装了窗口Views之外的实际内容
                        DisplayCutout cutout = insets.getDisplayCutout();
                        // A null cutout means the display reports none, and the web view is left
                        // unchanged.
                        if (cutout == null) {
                            LogUtils.e("cutout==null, is not notch screen");
                        } else {
                            List<Rect> rectList = cutout.getBoundingRects();
                            if (rectList == null || rectList.size() == 0) {
                                LogUtils.d("不支持刘海");
                            } else {
                                for (Rect rect : rectList) {
                                    if (contentWebView != null) {
                                        contentWebView.adaptLiuhai(cutout);
                                    }
                                }
                            }
                        }
                        return insets;
                    }
                });
            }
        }
    }

    /**
     * Called by the keyboard provider only while the activity is resumed. It forwards the shown
     * state, position and height difference unchanged to the web view's own listener.
     */
    @Override
    public void onChange(boolean shown, int left, int top, int heightDiff) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(15)) {
            runtimeDirector.invocationDispatch(15, this, shown, left, top, heightDiff);
        } else {
            contentWebView.getKeyboardChangedListener().onChange(shown, left, top, heightDiff);
        }
    }
}
