/*
 * Stand-in for androidx.browser's Custom Tabs (an AAR on Google's Maven only): the members the
 * SDK calls. It opens the URL as a browser would, with an ACTION_VIEW intent.
 */
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(val intent: Intent) {

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        fun build() = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
