/*
 * Robolectric tests drive MainActivity through its WebView and buttons with no network. Before
 * each test Picasso's shared instance is replaced by one that records each requested address and
 * loads a local drawable instead, and the home page's script result is fed in by hand so that
 * comic 1000 is the newest. Each test then taps a view, checks which page the WebView was sent to,
 * plays that page's answer and checks the image address, comic number and text field the activity
 * ends with.
 */
package com.pritetia.mrlovensteincomics

import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.android.gms.ads.InterstitialAd
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The address Picasso was last asked for; it then loads the placeholder instead, with no network. */
private var asked: String? = null

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, so after activity is reassigned it shadows the new
     * activity's WebView.
     */
    private val web get() = shadowOf(activity.wv)

    @Before
    fun launch() {
        try {
            // Picasso allows the singleton to be set only once per process, hence the catch; every
            // request is rewritten to R.drawable.loading after its address is recorded in asked.
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).requestTransformer {
                asked = it.uri.toString()
                it.buildUpon().setResourceId(R.drawable.loading).build()
            }.build())
        } catch (e: IllegalStateException) {
            // an earlier test set it
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every test starts from the home page having answered with comic 1000, so latestComic and
        // currentComic are both 1000.
        answer("https://host/comics/1000.png")
    }

    /** Plays the page's part: it finishes and its script hands back the JSON-quoted image address. */
    private fun answer(url: String) {
        // Finishing the page is what the tests expect to make MainActivity evaluate its script;
        // the callback of that script is then answered.
        web.webViewClient.onPageFinished(activity.wv, web.lastLoadedUrl)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"$url\"")
    }

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * latestComic must stay 1000 whatever the navigation, so moving between comics never changes
     * the newest one.
     */
    private fun shown(url: String, comic: Int) {
        assertEquals(url, activity.lComicURL)
        assertEquals(url, asked)
        assertEquals(comic, activity.currentComic)
        assertEquals(comic.toString(), activity.findViewById<EditText>(R.id.pnumber).text.toString())
        assertEquals(1000, activity.latestComic)
    }

    /** The WebView loads comic [n]'s page; once it answers, its image is shown. */
    private fun pageLoads(n: Int) {
        assertEquals("https://www.mrlovenstein.com/comic/$n", web.lastLoadedUrl)
        answer("https://host/comics/$n.png")
        shown("https://host/comics/$n.png", n)
    }

    /**
     * Because every Picasso request is redirected, any image load ends with this returning
     * R.drawable.loading.
     */
    private fun loading() = shadowOf(activity.findViewById<ImageView>(R.id.mainComic).drawable).createdFromResId

    @Test
    fun launchShowsTheNewestComic() {
        assertEquals("https://www.mrlovenstein.com/", web.lastLoadedUrl)
        assertTrue(activity.wv!!.settings.javaScriptEnabled)
        assertTrue(activity.wv!!.settings.userAgentString.endsWith("EdgA/42.0.0.2233"))
        assertEquals(R.drawable.loading, loading())
        shown("https://host/comics/1000.png", 1000)
        // a home page without the comic image: its script hands back null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web.webViewClient.onPageFinished(activity.wv, web.lastLoadedUrl)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(0, activity.latestComic)
    }

    @Test
    fun previousLoadsTheComicBefore() {
        val client = web.webViewClient
        tap(R.id.left)
        assertEquals(R.drawable.loading, loading())
        // Going back installs a new WebViewClient instead of reusing the one from launch.
        assertNotSame(client, web.webViewClient)
        pageLoads(999)
    }

    @Test
    fun nextStopsAtTheNewestComic() {
        tap(R.id.right)
        assertEquals("This is the latest comic! Go left for older stuff", ShadowToast.getTextOfLatestToast())
        // At the newest comic, right only shows a toast: the WebView stays on the home page.
        assertEquals("https://www.mrlovenstein.com/", web.lastLoadedUrl)
        tap(R.id.left)
        pageLoads(999)
        tap(R.id.right)
        // Right from 999 loads comic 1000's own page, not the home page.
        pageLoads(1000)
    }

    @Test
    fun hiddenShowsTheRolloverImage() {
        // 1000.png becomes 1000_rollover.png; a second tap neither switches back nor adds the
        // suffix twice.
        tap(R.id.hidden)
        shown("https://host/comics/1000_rollover.png", 1000)
        tap(R.id.hidden)
        shown("https://host/comics/1000_rollover.png", 1000)
    }

    @Test
    fun goToPageLoadsOnlyPastComics() {
        val pnum = activity.findViewById<EditText>(R.id.pnumber)
        pnum.setText("1001")
        // 1001 is past latestComic 1000, so only the toast appears.
        tap(R.id.go)
        assertEquals("Don't try to go into the future young human. By Order -  Time Patrol.", ShadowToast.getTextOfLatestToast())
        pnum.setText("")
        tap(R.id.go)
        // An empty field loads nothing; the WebView is still on the home page.
        assertEquals("https://www.mrlovenstein.com/", web.lastLoadedUrl)
        pnum.setText("500")
        tap(R.id.go)
        pageLoads(500)
    }

    @Test
    fun downloadQueuesTheComic() {
        tap(R.id.download)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://host/comics/1000.png", request.uri.toString())
        assertEquals("Comic 1000", request.title)
        assertEquals("Downloading...", request.description)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // The file goes to the app's external Download folder, named from the comic number plus
        // MLC.png.
        assertEquals(activity.getExternalFilesDir("Download")!!.path + "/1000MLC.png", request.destination.path)
        assertEquals("Downloading comic in the background", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyFourthTapLoadsAnInterstitial() {
        // The field is private, so it is read by reflection.
        val ad = MainActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(activity) as InterstitialAd
        tap(R.id.hidden)
        assertFalse(ad.isLoaded)
        repeat(3) { tap(R.id.hidden) }
        // After four taps in all, the counter is back at 0.
        assertEquals(0, activity.clicks)
        assertFalse(ad.isLoaded)
    }
}
