/*
 * Reports a share success to ShareManager for any broadcast it receives, without looking at the
 * intent's action or extras.
 */
package com.landaren.sora.share.tiktok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.landaren.sora.share.core.ShareManager

class StayInTikTokReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("StayInTikTokReceiver", "receiver tiktok broadcast")
        ShareManager.dispatchShareSuccess()
    }
}
