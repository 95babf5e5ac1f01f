/*
 * Handles engine UniCommand URIs natively by treating the URI host as a command name and looking
 * it up in NATIVE_ACTIONS, which the static block fills. takeOver runs the matching action and
 * returns that entry's sdkExclusive flag, and it returns false for names it does not know. The
 * helpers parse arguments, check that a target is an http(s) URL, open a webview under a free
 * name, and write to the clipboard. Every method first consults the shared static m__m director:
 * if it is set and redirects the method's index (0 to 8, in declaration order),
 * invocationDispatch's result replaces the method body.
 */
package com.landaRen.sdk.webview.common.system.software.broswer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torvinor.framework.module.launch.LaunchHandler;
import com.landaRen.sdk.webview.MiHoYoWebview;
import com.landaRen.sdk.webview.common.utils.EngineMessageRelay;
import com.landaRen.sdk.webview.common.utils.LogUtils;
import com.landaRen.sdk.webview.common.view.ContentWebView;
import com.landaRen.sdk.webview.framework.activity.WebActivity;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 引擎消息 UniCommand 命令的原生处理（纯 Java 实现）。
 * <p>
 * 1. 原生处理 close/open_url/load_url/gamegoto/copy 命令，其余命令不处理。
 * 2. 每个命令带 sdkExclusive 标记，作为 takeOver 的返回值。
 * 3. 命令执行和解析中的异常都会被捕获并打印日志。
 */
public final class UniCommandDispatcher {

    /** 通过 {@code load_url} 拉起新 webview 时所用名字前缀。 */
    public static final String LOAD_URL_NAME_PREFIX = "WEBVIEW_LOAD_URL_";

    public static final Pattern URL_ARG = Pattern.compile("url=(.*)");
    /**
     * Keys must equal the parsed URI host exactly; the map is only filled in the static block
     * below.
     */
    public static final Map<String, NativeActionEntry> NATIVE_ACTIONS = new HashMap<String, NativeActionEntry>();

    private UniCommandDispatcher() {
    }

    static {
        // Closes the current webview by its name; because sdkExclusive is false, takeOver reports
        // false even after closing.
        NATIVE_ACTIONS.put("close", new NativeActionEntry(
                (webView, url, uniQuery) -> MiHoYoWebview.close(webView.getName()),
                false
        ));
        // Uses the raw text after "url=", not a decoded query parameter, and hands it to
        // LaunchHandler. A non-http(s) target is silently skipped, but the entry still reports
        // true.
        NATIVE_ACTIONS.put("open_url", new NativeActionEntry(
                (webView, url, uniQuery) -> {
                    String targetUrl = parseUrlArg(uniQuery);
                    if (isHttpUrl(targetUrl)) {
                        LaunchHandler.Companion.getInstance().openUrl(targetUrl);
                    }
                },
                true
        ));
        // Unlike open_url, this reads the decoded "url" query parameter and opens it in a fresh
        // in-app webview instead of LaunchHandler.
        NATIVE_ACTIONS.put("load_url", new NativeActionEntry(
                (webView, url, uniQuery) -> {
                    String targetUrl = parseQueryArg(uniQuery, "url");
                    if (isHttpUrl(targetUrl)) {
                        openInNewWebView(webView.getActivity(), targetUrl);
                    }
                },
                true
        ));
        NATIVE_ACTIONS.put("gamegoto", new NativeActionEntry(
                (webView, url, uniQuery) -> MiHoYoWebview.close(webView.getName()),
                false
        ));
        // Copies the decoded "text" query parameter; when it is missing or empty, copyToClipboard
        // does nothing.
        NATIVE_ACTIONS.put("copy", new NativeActionEntry(
                (webView, url, uniQuery) -> copyToClipboard(webView.getContext(), parseQueryArg(uniQuery, "text")),
                true
        ));
    }

    /**
     * 判断是否接管 UniCommand —— activity 为 WebActivity 且 EngineMessageRelay 开启接管时返回 true。
     */
    public static boolean shouldTakeOver(Activity activity) {
        // When m__m is non-null and redirects index 0, its result replaces this method; the other
        // methods repeat this check with their own index.
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(0)) {
            return (Boolean) director.invocationDispatch(0, null, activity);
        }
        return activity instanceof WebActivity && EngineMessageRelay.isTakeOverEnabled();
    }

    /**
     * 尝试以原生方式处理 UniCommand；返回该命令的 sdkExclusive 标记，未注册的命令返回 false。
     */
    public static boolean takeOver(ContentWebView webView, String url, String uniQuery) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(1)) {
            return (Boolean) director.invocationDispatch(1, null, webView, url, uniQuery);
        }

        String key = parseHost(uniQuery);
        NativeActionEntry action = NATIVE_ACTIONS.get(key);
        if (action == null) {
            return false;
        }
        LogUtils.i("take over uni command:" + uniQuery + ", sdkExclusive=" + action.sdkExclusive);
        // Any Throwable from the action is logged and swallowed, so the entry's sdkExclusive flag
        // is still returned after a failure.
        try {
            action.action.run(webView, url, uniQuery);
        } catch (Throwable e) {
            LogUtils.e("take over uni command failed:" + uniQuery, e);
        }
        return action.sdkExclusive;
    }

    /**
     * 取出 uri 的 host 作为命令名，为空或解析失败时返回空串。
     */
    private static String parseHost(String uri) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(2)) {
            return (String) director.invocationDispatch(2, null, uri);
        }

        if (TextUtils.isEmpty(uri)) return "";
        try {
            // A string without an authority, such as "close", has a null host and so maps to "".
            String host = Uri.parse(uri).getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            LogUtils.d("parseHost:" + uri, e);
            return "";
        }
    }

    /**
     * 从 uniQuery 中提取 {@code url=} 之后的全部内容。
     */
    private static String parseUrlArg(String uniQuery) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(3)) {
            return (String) director.invocationDispatch(3, null, uniQuery);
        }
        if (TextUtils.isEmpty(uniQuery)) return "";
        Matcher matcher = URL_ARG.matcher(uniQuery);
        // find() scans the whole string, so "url=" counts wherever it first appears, not only at
        // the start.
        if (!matcher.find()) return "";
        String value = matcher.group(1);
        return value != null ? value : "";
    }

    private static String parseQueryArg(String uri, String key) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(4)) {
            return (String) director.invocationDispatch(4, null, uri, key);
        }

        if (TextUtils.isEmpty(uri)) return "";
        try {
            // getQueryParameter percent-decodes, so "text=a%20b" gives "a b". It throws on
            // non-hierarchical URIs such as "uni:copy?text=x", and the catch turns that into "".
            String value = Uri.parse(uri).getQueryParameter(key);
            return value != null ? value : "";
        } catch (Exception e) {
            LogUtils.d("parseQueryArg:" + uri, e);
            return "";
        }
    }


    private static boolean isHttpUrl(String url) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(5)) {
            return (Boolean) director.invocationDispatch(5, null, url);
        }

        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            return (TextUtils.equals("http", uri.getScheme())
                    || TextUtils.equals("https", uri.getScheme()))
                    && !TextUtils.isEmpty(uri.getHost());
        } catch (Exception e) {
            LogUtils.d("isHttpUrl:" + url, e);
            return false;
        }
    }

    private static void openInNewWebView(Activity activity, String url) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, null, activity, url);
            return;
        }

        // Without an activity there is nothing to attach the webview to, so the call does nothing.
        if (null == activity) {
            return;
        }
        String name = findValidWebViewName();
        // init must register the name before load and show can address it.
        MiHoYoWebview.init(activity, name);
        MiHoYoWebview.load(name, url);
        MiHoYoWebview.show(name);
    }

    private static String findValidWebViewName() {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(7)) {
            return (String) director.invocationDispatch(7, null, ArrayHelper.EMPTY);
        }
        // Linear probe from suffix 0: if WEBVIEW_LOAD_URL_0 and _1 exist, the result is
        // WEBVIEW_LOAD_URL_2, and the lowest free suffix is always chosen first.
        int i = 0;
        while (true) {
            if (!MiHoYoWebview.contains(LOAD_URL_NAME_PREFIX + i)) {
                return LOAD_URL_NAME_PREFIX + i;
            }
            i++;
        }
    }

    private static void copyToClipboard(Context context, String text) {
        RuntimeDirector director = UniCommandDispatcher.m__m;
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, null, context, text);
            return;
        }

        // Skips null context or empty text, so the clipboard is never overwritten with nothing.
        if (null == context || TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null == manager) {
            return;
        }
        // The clip label is null; only the text is set.
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Receives the webview, the original url and the uniQuery; the actions registered above read
     * only webView and uniQuery.
     */
    private interface NativeAction {
        void run(ContentWebView webView, String url, String uniQuery);
    }

    private static final class NativeActionEntry {
        public final NativeAction action;
        /**
         * 作为 takeOver 的返回值，true 表示该命令由 SDK 处理。
         */
        public final boolean sdkExclusive;

        public NativeActionEntry(NativeAction action, boolean sdkExclusive) {
            this.action = action;
            this.sdkExclusive = sdkExclusive;
        }
    }

    /**
     * Shared redirect director; while it is null, every method runs its own body.
     */
    public static RuntimeDirector m__m;

}
