/*
 * Shows comics from a comic website. Each page is loaded in a WebView, and once the page finishes
 * loading, JavaScript reads the src of the main comic image, which Picasso then shows in an
 * ImageView. The left, right and go-to-page handlers change currentComic, load that comic's page
 * and call loadComic to attach the reading client. latestComic is learned from the first page
 * read, which is the home page, and it limits forward moves. clicks is shared by the handlers and
 * drives showAds. lComicURL is written when a page is read and by viewHidden, and Download reads
 * it.
 */
package com.pritetia.mrlovensteincomics

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Picasso

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainActivity : AppCompatActivity() {
    lateinit var mAdView: AdView
    /**
     * Created in onCreate, and showAds uses it without a null check.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    var wv: WebView? = null
    /**
     * Stays empty until the first page has been read.
     */
    var lComicURL:String = ""
    /**
     * Stays 0 until the home page has been read, so goLeft returns early and goRight shows the
     * toast until then.
     */
    var currentComic:Int = 0
    var latestComic: Int = 0
    /**
     * Taps counted since the last interstitial request. showAds resets it to 0 when it reaches 4.
     */
    var clicks: Int = 0

    /**
     * Wraps the base context so that Calligraphy fonts apply to the inflated views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Moves to the previous comic, stopping at 1. Unlike goRight, a tap at comic 1 returns before
     * clicks is counted.
     */
    fun goLeft(v: View) {
        try
        {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter))
            if (this.currentComic <= 1) return
            this.currentComic--
            this.clicks++
            showAds()
            var imgFrame: ImageView = findViewById(R.id.mainComic)
            imgFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.loading))
            wv?.loadUrl("https://www.mrlovenstein.com/comic/" + this.currentComic)
            // WebView loading is asynchronous, so the client installed here is in place before the
            // page load above finishes.
            loadComic()
        }
        catch (e: Exception)
        {

        }
    }

    /**
     * Counts the tap and may show an ad even when the move is refused. For example, with
     * latestComic 500, comic 499 goes to 500, and a tap at 500 only shows the toast.
     */
    fun goRight(v: View) {
        try
        {

            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter))

            this.clicks++
            showAds()

            if (this.currentComic < this.latestComic)
            {
                this.currentComic++
                var imgFrame: ImageView = findViewById(R.id.mainComic)
                imgFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.loading))

                wv?.loadUrl("https://www.mrlovenstein.com/comic/" + this.currentComic)
                loadComic()
            }
            else
                Toast.makeText(this, "This is the latest comic! Go left for older stuff", Toast.LENGTH_LONG).show()
        }
        catch (e: Exception)
        {

        }
    }

    /**
     * Replaces the WebView client on each call. When any page finishes, the new client queries
     * that page's comic image and updates the picture and the number field.
     */
    fun loadComic() {
        try
        {
            wv!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // evaluateJavascript hands back its result JSON-encoded, so a string src
                    // arrives wrapped in double quotes.
                    wv!!.evaluateJavascript("document.querySelector('#comic_main_image').src", object:
                            ValueCallback<String> {
                        override fun onReceiveValue(s: String) {
                            // Strips one leading and one trailing quote, leaving the bare URL for
                            // Picasso and Download.
                            lComicURL = s.removeSurrounding("\"")
                            Picasso.get().load(lComicURL).placeholder(R.drawable.loading).into(findViewById<ImageView>(R.id.mainComic))
                            // latestComic stays 0 until the first page has been read, so only the
                            // home page load sets it. After that the newest number is known and
                            // later pages leave it alone. A page without the comic image hands back
                            // null, and then neither number is set.
                            if (latestComic == 0)
                            {
                                // A URL containing "comics/1234" gives the group "1234", so
                                // latestComic becomes 1234.
                                val regex = "comics/(\\d+)".toRegex()
                                // This return leaves onReceiveValue, so the number field below is
                                // not updated either.
                                val matchResult = regex.find(lComicURL) ?: return
                                // A match always has group 1, because the pattern has a single
                                // group of digits.
                                latestComic = matchResult.groups[1]!!.value.toInt()
                                currentComic = latestComic
                            }
                            var pnum: EditText = findViewById(R.id.pnumber)
                            pnum.setText(currentComic.toString(), TextView.BufferType.EDITABLE)
                        }
                    })
                }
            }
        }
        catch (e: Exception)
        {

        }

    }

    /**
     * Swaps the shown image for its rollover variant and counts the tap toward ads.
     */
    fun viewHidden(v: View) {
        try
        {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter))
            this.clicks++
            showAds()
            // This drops the last four characters, assumed to be ".png", so ".../1000.png" becomes
            // ".../1000_rollover.png". lComicURL keeps the new value, so Download afterwards saves
            // the rollover image. A second tap keeps it.
            if (!this.lComicURL.endsWith("_rollover.png"))
                this.lComicURL = this.lComicURL.substring(0,this.lComicURL.length-4) + "_rollover.png"
            // No placeholder is set here, so the current image stays until the rollover image
            // arrives.
            Picasso.get().load(lComicURL).into(findViewById<ImageView>(R.id.mainComic))
        }
        catch (e: Exception)
        {

        }

    }

    /**
     * Jumps to the comic number typed in the field. These taps are not counted toward ads.
     */
    fun gotoPage(v: View) {
        try
        {
            var pnum: EditText = findViewById(R.id.pnumber)
            // Empty or non-numeric input throws here, before the animation, and the catch below
            // swallows it, so the tap does nothing. So does a number below the first comic's 1.
            var pnumI: Int = pnum.text.toString().toInt()
            if (pnumI < 1) return

            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter))

            //Remove time paradoxes
            if (pnumI <= this.latestComic)
            {
                this.currentComic = pnumI
                var imgFrame: ImageView = findViewById(R.id.mainComic)
                imgFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.loading))

                wv?.loadUrl("https://www.mrlovenstein.com/comic/" + this.currentComic)
                loadComic()
            }
            else
                Toast.makeText(this,"Don't try to go into the future young human. By Order -  Time Patrol.",Toast.LENGTH_LONG).show()
        }
        catch (e: Exception)
        {

        }
    }

    /**
     * Queues the current lComicURL with the system DownloadManager, so the file is fetched in the
     * background. A notification stays visible after completion.
     */
    fun Download(v: View) {
        try
        {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.buttonclick1))
            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request =
                DownloadManager.Request(Uri.parse(lComicURL))
            request.setTitle("Comic " + this.currentComic)
            request.setDescription("Downloading...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Saves into the app's own external Downloads directory. Comic 42 is named
            // "42MLC.png", and saving it again reuses that name.
            request.setDestinationInExternalFilesDir(
                this,
                Environment.DIRECTORY_DOWNLOADS,
                this.currentComic.toString() + "MLC.png"
            )
            downloadManager.enqueue(request)
            Toast.makeText(this, "Downloading comic in the background", Toast.LENGTH_LONG).show()
        }
        catch (e: Exception)
        {
            // Any exception thrown from building or enqueueing the request ends here.
            Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every fourth counted tap requests a new interstitial. Whatever ad is loaded at that moment
     * is shown, so the ad loaded in onCreate can appear on the first counted tap.
     */
    fun showAds() {
        if (this.clicks >= 4) {
            this.clicks = 0
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    /**
     * The layout is set before any findViewById, and the interstitial is created before any tap
     * can reach showAds.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        var adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        wv = findViewById(R.id.baseWV)
        // evaluateJavascript in loadComic needs JavaScript enabled, and it is set before the first
        // load.
        wv?.settings?.javaScriptEnabled = true
        // Append an Edge for Android token to the user agent
        wv?.settings?.userAgentString =
            wv?.settings?.userAgentString + "EdgA/42.0.0.2233"
        try
        {
            var imgFrame: ImageView = findViewById(R.id.mainComic)
            imgFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.loading))
            // The home page shows the newest comic, and reading it sets both latestComic and
            // currentComic.
            wv?.loadUrl("https://www.mrlovenstein.com/")
            loadComic()
        }
        catch (e: Exception)
        {

        }
    }
}
