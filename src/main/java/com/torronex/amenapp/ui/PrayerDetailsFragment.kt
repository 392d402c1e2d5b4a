/*
 * Shows one prayer's title and HTML description, reads them aloud and offers favorite and share
 * actions in the options menu. The prayer comes either as a parcelable argument or is fetched by
 * id on a background thread. In both cases showDetails fills the views and starts a TextToSpeech
 * engine that writes the spoken text to a cache file. When that utterance finishes, the player
 * buttons appear, and a MediaPlayer reads the same file the first time play is pressed. The play
 * button's tag holds the play state. isFav is read in onCreateOptionsMenu and flipped only after
 * the server confirms an add or remove.
 */
package com.torronex.amenapp.ui

import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.Favorite
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.PrayerV2
import com.torronex.amenapp.models.Response
import com.torronex.amenapp.models.toPrayerV2
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmptyOrNullString
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.web.WebHelper
import com.parse.Parse
import java.io.File

class PrayerDetailsFragment : CustomFragment() {

    /**
     * Set to the stored user's id, or to an empty string when there is no user or the user has no
     * id.
     */
    private var muserId: String? = null
    private var muser: MobileUser? = null
    private var prayerId: String? = null
    /**
     * Comes from the arguments, or from the fetched prayer once the fetch succeeds.
     */
    private var prayer_type_id: String? = null
    private var prayerInfo: PrayerV2? = null

    /**
     * Decides whether the favorite action adds or deletes; it is set from the locally stored
     * favorites when the menu is built.
     */
    private var isFav = false
    private var llMediaPlayer: LinearLayout? = null
    private var tts: TextToSpeech? = null
    /**
     * The speech synthesis writes to this same path and the player reads from it, so both sides
     * must use this value; the `!!` makes construction throw if the external cache directory is
     * null.
     */
    private val fileNameTts: String
    private var player: MediaPlayer? = null
    /**
     * Kept so click handlers and enablePlayerButtons can find child views later; it must be
     * assigned before any of them runs.
     */
    private lateinit var view: View

    init {
        fileNameTts = Parse.getApplicationContext().externalCacheDir!!
            .absolutePath + "/tts.mp3"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)
        view = inflater.inflate(R.layout.item_details, null)

        muser = InstanciaDatosModelo.getMobileUser(parent)

        muserId = if (muser != null) {
            if (muser!!.id != null) muser!!.id else ""
        } else {
            ""
        }
        // Three paths: a parcelable prayer is shown at once, an id alone triggers a fetch, and
        // with neither showDetails runs with prayerInfo null, leaving the texts unset and the
        // speech text empty.
        if (arg.getSerializable(PARAM_PRAYER_ID) != null) {
            prayerId = arg.getSerializable(PARAM_PRAYER_ID) as String
        }
        if (arg != null && arg.getSerializable(PARAM_PRAYER_TYPE_ID) != null) {
            prayer_type_id = arg.getSerializable(PARAM_PRAYER_TYPE_ID) as String
        }
        if (arg != null && arg.getParcelable<PrayerV2>(PARAM_PRAYER) != null) {
            prayerInfo = arg.getParcelable(PARAM_PRAYER)
            showDetails(view)
        } else if (arg != null && arg.getSerializable(PARAM_PRAYER_ID) != null) {
            // The progress dialog is dismissed on the UI thread in both outcomes of the fetch.
            val dialog = CustomActivity.showProgressDia(-1)
            Thread {

                val prayer = WebHelper.getDetallesOracion(null, arg.getSerializable(PARAM_PRAYER_ID) as String)

                // If conversion throws, prayerInfo stays null and the not-found dialog is shown
                // instead of details.
                try {
                    prayerInfo = prayer.toPrayerV2()
                } catch (e: Exception) {
                }
                parent.runOnUiThread(Runnable {
                    dialog.dismiss()
                    if (prayerInfo != null) {
                        prayer_type_id = prayerInfo?.prayer?.prayerTypeId
                        // Copies the type id into the hosting activity's intent, so code reading
                        // that intent later sees the fetched prayer's type.
                        parent.intent.putExtra("prayer_type_id", prayer_type_id)
                        showDetails(view)
                    } else {
                        Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
                    }
                })
            }.start()
        } else {
            showDetails(view)
        }

        return view
    }

    private fun showDetails(v: View) {
        // Turning the options menu on only here means onCreateOptionsMenu runs after prayerInfo
        // has been resolved.
        setHasOptionsMenu(true)
        llMediaPlayer = v.findViewById(R.id.ll_media_player_prayer)
        v.findViewById<ImageView>(R.id.iv_item_type)
            .setImageResource(R.mipmap.icon_prayers)
        val ivPlay = v.findViewById<View>(R.id.iv_play)
        // "p": ready to play, "s": playing
        ivPlay.setTag("p")
        ivPlay.setOnClickListener {
            handlePlay()
        }
        v.findViewById<View>(R.id.iv_seek_back).setOnClickListener {
            // Steps are in seconds; seekTo converts them to milliseconds.
            seekTo(-2)
        }
        v.findViewById<View>(R.id.iv_seek_to).setOnClickListener {
            seekTo(2)
        }
        // Built as title, newline, then the description's displayed text; for title "Ave" and
        // description "<b>Hi</b>" this gives "Ave\nHi", because the TextView holds the
        // HTML-converted text without tags.
        var textToSpeak = ""
        if (prayerInfo != null) {
            val title = prayerInfo?.prayer?.titulo
            if (title.isNotNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_item_title).text = title
                textToSpeak += title + "\n"
            }
            val description = prayerInfo?.prayer?.descripcion
            if (description.isNotNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_item_description).text = Html.fromHtml(prayerInfo!!.prayer.descripcion)
                textToSpeak += v.findViewById<TextView>(R.id.tv_item_description).text;
            }

        }

        // Initialisation is asynchronous; only on a non-error status does the callback set the
        // user's locale and write the text to fileNameTts, using the prayer id as the utterance
        // id.
        tts = TextToSpeech(Parse.getApplicationContext()) { status ->
            if (status != TextToSpeech.ERROR) {
                tts?.language = Utils.getUserLocaleOrDefault(activity)
                if (tts != null) {
                    tts!!.synthesizeToFile(textToSpeak, null, File(fileNameTts), prayerInfo?.prayer?.id)
                }
            }
        }
        if (tts != null) {
            tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                // Matching the utterance id to the prayer id means only completion of this
                // prayer's synthesis shows the player controls.
                override fun onDone(utteranceId: String) {
                    if (utteranceId == prayerInfo?.prayer?.id) {
                        enablePlayerButtons()
                    }
                }

                override fun onError(utteranceId: String) {}
            })
        }
    }

    /**
     * The progress listener can be called off the main thread, so the view changes are posted to
     * the UI thread; a null activity skips them.
     */
    fun enablePlayerButtons() {
        Thread(Runnable {
            activity?.runOnUiThread(Runnable {
                view.findViewById<View>(R.id.iv_seek_back).visibility = View.VISIBLE
                view.findViewById<View>(R.id.iv_seek_to).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.iv_play)
                    .setImageResource(R.mipmap.icon_play_sound)
            })
        }).start()
    }

    /**
     * A tag of "p" starts playback and becomes "s" only if the player survived startPlaying; any
     * other tag pauses and returns to "p".
     */
    private fun handlePlay() {
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        if (ivPlay != null) {
            if(ivPlay.getTag() === "p")
            {
                ivPlay.setImageResource(R.mipmap.icon_playing)
                startPlaying()
                ivPlay.tag = if (player != null) "s" else "p"
            }else{
                pausePlaying()
                ivPlay.setImageResource(R.mipmap.icon_play_sound)
                ivPlay.tag="p"
            }
        }

    }

    /**
     * The player is created and prepared once, then reused, so a later press after a pause resumes
     * from the paused position; errors from start itself are ignored.
     */
    private fun startPlaying() {
        if (player == null) {
            player = MediaPlayer()

            try {
                player!!.setDataSource(fileNameTts)
                player!!.prepare()
            } catch (ignored: Exception) {
                // The cache file does not exist yet or cannot be read: the player is dropped, so
                // the next press prepares it again, and the button shows play.
                stopPlaying()
                return
            }

        }


        try {
            player!!.start()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Offsets from the current position in milliseconds: at 5000 ms, seekTo(-2) seeks to 3000.
     * Before the first play there is no player and nothing happens.
     */
    private fun seekTo(seconds: Int){
        if (player != null) {
            player!!.seekTo(player!!.currentPosition + (seconds * 1000))
        }
    }

    /**
     * The player is kept, not released, so the next start continues from here.
     */
    private fun pausePlaying() {

        view.findViewById<ImageView>(R.id.iv_play).setImageResource(R.mipmap.icon_play_sound)

        if (player != null) {
            player!!.pause()
        }

    }

    /**
     * Releasing and dropping the reference makes the next startPlaying build and prepare a new
     * player.
     */
    private fun stopPlaying() {

        view.findViewById<ImageView>(R.id.iv_play).setImageResource(R.mipmap.icon_play_sound)
        if (player != null) {
            player!!.release()
            player = null
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // The favorite menu is inflated first so that its item is index 0 when the icon is picked
        // below.
        inflater.inflate(R.menu.menu_add_favorite, menu)

        if (prayerInfo != null) {
            isFav = InstanciaDatosModelo.isFavorite(prayerInfo?.prayer?.id, Favorite.FAV_PRAYER, parent)
            if (isFav) {
                val item = menu.getItem(0)
                if (item != null) {
                    item.setIcon(R.mipmap.icon_isfav)
                }
            } else {
                val item = menu.getItem(0)
                if (item != null) {
                    item.setIcon(R.mipmap.icon_addfav)
                }
            }
        }

        // The share menu is added after the favorite item.
        inflater.inflate(R.menu.menu_share_item, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.item_menu_add_favorite) {

            // A user who is not logged in gets a popup, and no request is sent.
            if (InstanciaDatosModelo.getMobileUser(parent) == null) {
                Utils.showPopupNonLogged(parent)
                return true
            }
            // Without a prayer there is nothing to add or remove, as with share below.
            if (prayerInfo == null) return true

            // Fixed before the thread starts, so the request and the local update match the state
            // at the time of the tap.
            val addOrDel = if (isFav) "del" else "add"

            val dialog = CustomActivity.showProgressDia(-1)

            Thread {

                var responseResult: Response? = null

                val muser = InstanciaDatosModelo.getMobileUser(parent)
                val favoritos = InstanciaDatosModelo.getFavorites(parent)

                if (addOrDel == "add") {
                    responseResult = WebHelper.addFavorite(
                            muser.id, Favorite.FAV_PRAYER,
                            prayerInfo!!.prayer.id, prayerInfo!!.prayer.titulo)
                } else if (addOrDel == "del") {
                    responseResult = WebHelper.removeFavorite(
                            muser.id, Favorite.FAV_PRAYER,
                            prayerInfo!!.prayer.id)
                }

                parent.runOnUiThread {

                    dialog.dismiss()

                    // The local favorites, isFav and the icon change only when the server reports
                    // success.
                    if (responseResult != null && responseResult.isSuccess) {

                        if (addOrDel == "add") {
                            favoritos.addFavorite(prayerInfo!!.prayer.id,
                                    prayerInfo!!.prayer.titulo,
                                    Favorite.FAV_PRAYER)
                        } else if (addOrDel == "del") {
                            favoritos.removeFavorite(prayerInfo?.prayer?.id, Favorite.FAV_PRAYER)
                        }

                        InstanciaDatosModelo.setFavorites(favoritos, parent)
                        // The message and icon are chosen from the new value: after a successful
                        // add, isFav is true and the "added" text and filled icon are shown.
                        isFav = !isFav
                        val msg = if (isFav) R.string.fav_added else R.string.fav_deleted
                        val iconToSet = if (isFav) R.mipmap.icon_isfav else R.mipmap.icon_addfav
                        item.setIcon(iconToSet)

                        Utils.showToastLong(parent, getString(msg))
                    } else {
                        var msg = getString(R.string.error_sendinfo)
                        // The server's message replaces the generic error only when it passes
                        // isNotNullOrEmptyOrNullString.
                        if (responseResult != null && responseResult.message.isNotNullOrEmptyOrNullString()) {
                            msg = responseResult.message
                        }

                        Utils.showToastLong(parent, msg)
                    }
                }
            }.start()

            return true
        } else if (item.itemId == R.id.item_menu_share) {
            if (prayerInfo != null) {

                // Gives the prayers label, a colon and the title on one line, then the raw
                // description; trimIndent removes the shared indent and the blank first and last
                // lines.
                val txtToShare = ("""
                    ${getString(R.string.prayers)}: ${prayerInfo?.prayer?.titulo}
                    ${prayerInfo?.prayer?.descripcion}
                    """).trimIndent()

                Utils.shareTextAmen(txtToShare,
                        getString(R.string.app_name),
                        getString(R.string.chooseone), parent)
            }

            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // The player is stopped, released and its reference dropped; errors from stopping an
        // unprepared player are ignored.
        if(player != null){
            try {
                player!!.stop()
            } catch (e: Exception) {

            }
            player!!.release()
            player = null
        }

        // Stopping and shutting down the engine ends any synthesis still writing the cache file.
        if(tts != null){
            tts!!.stop()
            tts!!.shutdown()
        }

        super.onDestroy()
    }

    companion object {

        /**
         * Bundle keys read in onCreateView: the prayer id, the prayer type id and the parcelable
         * PrayerV2.
         */
        const val PARAM_PRAYER_ID = "pr_id"
        const val PARAM_PRAYER_TYPE_ID = "pr_type_id"
        const val PARAM_PRAYER = "pr_obj"
    }
}
