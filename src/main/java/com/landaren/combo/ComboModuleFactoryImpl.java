/*
 * Supplies string tables that map short module keys to fully qualified Java class names, for code
 * behind IComboModuleFactory to look up by key. Core modules and their dispatchers come from one
 * pair of methods, and the "apm" family of extern modules and their dispatchers from a second
 * pair. Each method builds and returns a new HashMap on every call, with no shared state, so the
 * methods can be called in any order and a caller that edits one map does not change what later
 * calls return.
 */
package com.landaren.combo;

import com.landaren.combo.base.IComboModuleFactory;

import java.util.HashMap;

/**
 * Keys tie the tables together: a module and its dispatcher share one key, so renaming a key in
 * one method means renaming it in the matching method too.
 */
public class ComboModuleFactoryImpl implements IComboModuleFactory {

    @Override
    public HashMap<String, String> loadComboModules() {
        // The map is local to this call, so changes made to the returned map never reach later
        // calls.
        HashMap<String, String> genModules = new HashMap<>();

        /**** Register modules info ***/
        genModules.put("pgs", "com.torvinor.module.google.pgs.GoogleGameServiceModule");
        // Each key appears once in this method; if a key were put twice, HashMap would keep only
        // the second class name.
        genModules.put("launch", "com.torvinor.framework.LaunchModule");
        genModules.put("user_agreement", "com.torvinor.module.ua.UAModule");
        // Class names are case-sensitive, so each string must match its declared package and class
        // name exactly, letter for letter.
        genModules.put("web", "com.landaRen.sdk.WebViewModule");
        genModules.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule");
        genModules.put("passport-os", "com.torvinor.module.passport.platform.os.PassportPlatformOSModule");
        genModules.put("module-abtest", "com.torvinor.module.abtest.ABTestModule");
        genModules.put("push", "com.torvinor.module.push.impl.FirebaseCloudMessagingPush");
        genModules.put("report", "com.torvinor.framework.module.report.ReportModule");
        genModules.put("font-server", "com.torvinor.support.localhttp.FontServerModule");
        genModules.put("ad", "com.landaren.combo.ad.AnalyticsReporter");
        genModules.put("share", "com.torvinor.module.share.sora.ShareModule");
        genModules.put("login", "com.landaren.combo.account.os.AccountModule");
        genModules.put("hoyolink", "com.torvinor.module.hoyolink.HoYoLinkModule");
        genModules.put("info", "com.torvinor.framework.module.info.InfoModule");
        genModules.put("discord", "com.torvinor.module.discord.DiscordModule");
        genModules.put("inner", "com.torvinor.framework.InnerModule");
        genModules.put("attribution", "com.landaren.combo.attribution.AttributionModule");
        genModules.put("download", "com.torvinor.module.download.DownloadModule");
        genModules.put("notice", "com.torvinor.module.notice.NoticeModule");
        genModules.put("all", "com.torvinor.framework.DispatchModule");
        genModules.put("h5log", "com.torvinor.framework.module.log.LogModule");
        return genModules;
    }

    /**
     * Covers the same keys as loadComboModules except "passport-os", which has no dispatcher entry
     * here, so the two maps differ in size (22 against 21 entries).
     */
    @Override
    public HashMap<String, String> loadDispatchers() {
        HashMap<String, String> genDispatchers = new HashMap<>();
        // The "$Dispatcher" suffix is the Java binary name of a nested class called Dispatcher
        // inside the module class, which is the form reflective lookups such as Class.forName
        // accept.
        genDispatchers.put("notice", "com.torvinor.module.notice.NoticeModule$Dispatcher");
        genDispatchers.put("ad", "com.landaren.combo.ad.AnalyticsReporter$Dispatcher");
        genDispatchers.put("download", "com.torvinor.module.download.DownloadModule$Dispatcher");
        genDispatchers.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule$Dispatcher");
        genDispatchers.put("pgs", "com.torvinor.module.google.pgs.GoogleGameServiceModule$Dispatcher");
        genDispatchers.put("module-abtest", "com.torvinor.module.abtest.ABTestModule$Dispatcher");
        genDispatchers.put("inner", "com.torvinor.framework.InnerModule$Dispatcher");
        genDispatchers.put("report", "com.torvinor.framework.module.report.ReportModule$Dispatcher");
        genDispatchers.put("login", "com.landaren.combo.account.os.AccountModule$Dispatcher");
        genDispatchers.put("share", "com.torvinor.module.share.sora.ShareModule$Dispatcher");
        genDispatchers.put("h5log", "com.torvinor.framework.module.log.LogModule$Dispatcher");
        genDispatchers.put("hoyolink", "com.torvinor.module.hoyolink.HoYoLinkModule$Dispatcher");
        genDispatchers.put("discord", "com.torvinor.module.discord.DiscordModule$Dispatcher");
        genDispatchers.put("attribution", "com.landaren.combo.attribution.AttributionModule$Dispatcher");
        genDispatchers.put("web", "com.landaRen.sdk.WebViewModule$Dispatcher");
        genDispatchers.put("launch", "com.torvinor.framework.LaunchModule$Dispatcher");
        genDispatchers.put("user_agreement", "com.torvinor.module.ua.UAModule$Dispatcher");
        genDispatchers.put("push", "com.torvinor.module.push.impl.FirebaseCloudMessagingPush$Dispatcher");
        genDispatchers.put("font-server", "com.torvinor.support.localhttp.FontServerModule$Dispatcher");
        genDispatchers.put("info", "com.torvinor.framework.module.info.InfoModule$Dispatcher");
        genDispatchers.put("all", "com.torvinor.framework.DispatchModule$Dispatcher");
        return genDispatchers;
    }

    /**
     * Lists the three "apm" modules separately from the core tables, under keys that don't appear
     * in loadComboModules.
     */
    @Override
    public HashMap<String, String> loadExternModules() {
        HashMap<String, String> externModules = new HashMap<>();
        externModules.put("apm-crash", "com.landaren.combo.apm.crash.APMCrashPluginModule");
        externModules.put("apm-gamelog", "com.landaren.combo.apm.gamelog.APMGameLogModule");
        externModules.put("apm", "com.landaren.combo.module.apm.AstrolabeModule");
        return externModules;
    }

    /**
     * Only "apm" has an extern dispatcher; "apm-crash" and "apm-gamelog" have no entry in this
     * map.
     */
    @Override
    public HashMap<String, String> loadExternDispatchers() {
        HashMap<String, String> externDispatchers = new HashMap<>();
        // Unlike the core dispatchers, this one is named as a separate top-level class in the same
        // package as AstrolabeModule, not as a nested "$Dispatcher" class.
        externDispatchers.put("apm", "com.landaren.combo.module.apm.ApmComboDispatcher");
        return externDispatchers;
    }
}
