/*
 * Stand-in for the TikTok OpenSDK (not served on Maven Central): the settings the SDK is
 * initialised with, here only the app's client key.
 */
package com.bytedance.sdk.open.tiktok

class TikTokOpenConfig(val clientKey: String)
