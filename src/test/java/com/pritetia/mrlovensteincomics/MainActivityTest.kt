package com.pritetia.mrlovensteincomics

import android.widget.EditText
import android.widget.ImageView
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The address Picasso was last asked for; it then loads the placeholder instead, with no network. */
private var asked: String? = null

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val web get() = shadowOf(activity.wv)

    @Before
    fun launch() {
        try {
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).requestTransformer {
                asked = it.uri.toString()
                it.buildUpon().setResourceId(R.drawable.loading).build()
            }.build())
        } catch (e: IllegalStateException) {
            // an earlier test set it
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answer("https://host/comics/1000.png")
    }

    /** Plays the page's part: it finishes and its script hands back the JSON-quoted image address. */
    private fun answer(url: String) {
        web.webViewClient.onPageFinished(activity.wv, web.lastLoadedUrl)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"$url\"")
    }

    private fun shown(url: String, comic: Int) {
        assertEquals(url, activity.lComicURL)
        assertEquals(url, asked)
        assertEquals(comic, activity.currentComic)
        assertEquals(comic.toString(), activity.findViewById<EditText>(R.id.pnumber).text.toString())
        assertEquals(1000, activity.latestComic)
    }

    private fun loading() = shadowOf(activity.findViewById<ImageView>(R.id.mainComic).drawable).createdFromResId

    @Test
    fun launchShowsTheNewestComic() {
        assertEquals("https://www.mrlovenstein.com/", web.lastLoadedUrl)
        assertTrue(activity.wv!!.settings.javaScriptEnabled)
        assertTrue(activity.wv!!.settings.userAgentString.endsWith("EdgA/42.0.0.2233"))
        assertEquals(R.drawable.loading, loading())
        shown("https://host/comics/1000.png", 1000)
    }
}
