// Stand-in for the mobile ads SDK, which is not served here and is not rebuilt: only the members
// MainActivity calls. It reaches no network and shows no ad. An interstitial counts as loaded once
// loadAd is called and no longer once it is shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Does nothing here, whereas the real AdView requests and displays a banner.
     */
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // The real SDK sets isLoaded only once an ad has arrived over the network, asynchronously,
        // not at once.
        isLoaded = true
    }

    fun show() {
        isLoaded = false
    }
}
