/*
 * Shows one daily message (title, HTML description, optional image and audio) and reads it aloud
 * by synthesizing speech to a cache file that a MediaPlayer then plays. onCreateView takes the
 * message from the arguments, either as a ready parcelable or as an id that is fetched on a
 * background thread before showDetails runs on the UI thread. showDetails builds the views and
 * starts text-to-speech synthesis, and when the utterance tagged with the message id finishes, the
 * seek and play buttons are revealed. The options menu toggles the favorite through a web call and
 * then the local favorites store, and it can share the text; onDestroy releases the player and the
 * speech engine.
 */
package com.torronex.amenapp.ui

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Parcelable
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.DailyMessage
import com.torronex.amenapp.models.Favorite
import com.torronex.amenapp.models.InstanciaDatosModelo.getFavorites
import com.torronex.amenapp.models.InstanciaDatosModelo.getMobileUser
import com.torronex.amenapp.models.InstanciaDatosModelo.isFavorite
import com.torronex.amenapp.models.InstanciaDatosModelo.setFavorites
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.Response
import com.torronex.amenapp.utils.Utils.getUserLocaleOrDefault
import com.torronex.amenapp.utils.Utils.openIntentViewImageFromUrl
import com.torronex.amenapp.utils.Utils.shareTextAmen
import com.torronex.amenapp.utils.Utils.showDialog
import com.torronex.amenapp.utils.Utils.showPopupNonLogged
import com.torronex.amenapp.utils.Utils.showToastLong
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmptyOrNullString
import com.torronex.amenapp.web.WebHelper.addFavorite
import com.torronex.amenapp.web.WebHelper.getDetallesMensajeDelDia
import com.torronex.amenapp.web.WebHelper.removeFavorite
import com.parse.Parse
import java.io.File

class DailyMessageDetailsFragment : CustomFragment() {
    private var dmInfo: DailyMessage? = null
    private var dmId: String? = null
    private var isFav = false
    private var muserId: String? = null
    private var muser: MobileUser? = null
    private var player: MediaPlayer? = null
    private var llMediaPlayer: LinearLayout? = null
    private var tts: TextToSpeech? = null
    /**
     * The synthesized speech file, written by synthesizeToFile and read by startPlaying; every
     * synthesis overwrites this same path, and the non-null assertion throws at construction if no
     * external cache directory is available.
     */
    private val fileNameTts: String = Parse.getApplicationContext().externalCacheDir!!.absolutePath + "/tts.mp3"
    /**
     * Assigned in onCreateView; handlePlay, pausePlaying and enablePlayerButtons read it later, so
     * they must not run before the view is created.
     */
    private lateinit var view: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.item_details, null)
        muser = getMobileUser(parent)
        // Falls back to an empty string both when no user is stored and when the stored user has
        // no id.
        muserId = if (muser != null) if (muser!!.id != null) muser?.id else "" else ""
        if (arg.getSerializable(PARAM_DAILY_MSG_ID) != null) {
            dmId = arg.getSerializable(PARAM_DAILY_MSG_ID) as String
        }

        // A full parcelable message takes priority; the id path is only used when no parcelable
        // was passed.
        if (arg != null && arg.getParcelable<Parcelable>(PARAM_DAILY_MESSAGE) != null) {
            dmInfo = arg.getParcelable(PARAM_DAILY_MESSAGE)
            showDetails(view)
        } else if (arg != null && arg.getSerializable(PARAM_DAILY_MSG_ID) != null) {
            // Si obtengo el id como parametro lanzo la consulta al web service para
            // obtener el resto de informacion del mensaje y mostrarla
            val progress = CustomActivity.showProgressDia(-1)
            // The network lookup runs off the main thread, and the result is handed back through
            // runOnUiThread because views may only be touched there.
            Thread {
                val details = getDetallesMensajeDelDia(null,
                        arg.getSerializable(PARAM_DAILY_MSG_ID) as String?)
                try {
                    dmInfo = details
                } catch (ignored: Exception) {
                }
                parent.runOnUiThread {
                    progress.dismiss()
                    // The fragment may have been removed while the request ran; without this
                    // check, showDetails or resources would be used on a detached fragment.
                    if (!isAdded) return@runOnUiThread
                    if (dmInfo != null) {
                        showDetails(view)
                    } else {
                        showDialog(parent,
                                this@DailyMessageDetailsFragment.resources.getString(R.string.info_not_found),
                                false)
                    }
                }
            }.start()
        } else {
            // With neither argument, details are still set up with a null message, so the player
            // controls and speech engine exist but the text to speak is empty.
            showDetails(view)
        }
        return view
    }

    private fun showDetails(v: View) {
        // The menu is requested only once details are shown; when the fetch finds nothing, no
        // favorite or share items appear.
        setHasOptionsMenu(true)
        llMediaPlayer = v.findViewById(R.id.ll_media_player_prayer)
        v.findViewById<ImageView>(R.id.iv_item_type).setImageResource(R.mipmap.icon_dailymessage)
        val ivPlay = v.findViewById<View>(R.id.iv_play)
        // The tag records the next action: "p" means a tap starts playback, and handlePlay
        // switches it to "s" while playing.
        ivPlay.tag = "p"
        ivPlay.setOnClickListener { handlePlay() }
        // Both seek buttons move by two seconds; seekTo multiplies by 1000 to get milliseconds.
        v.findViewById<View>(R.id.iv_seek_back).setOnClickListener { seekTo(-2) }
        v.findViewById<View>(R.id.iv_seek_to).setOnClickListener { seekTo(2) }

        // Collects what the speech engine reads: the title plus a newline, followed by the
        // description.
        var textToSpeak = ""
        if (dmInfo != null) {
            if (dmInfo?.titulo.isNotNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_item_title).text = dmInfo?.titulo
                textToSpeak += dmInfo?.titulo + "\n"
            }
            if (dmInfo?.descripcion.isNotNullOrEmpty()) {
                v.findViewById<TextView>(R.id.tv_item_description).text = Html.fromHtml(dmInfo?.descripcion)
                // Appends the TextView's text after Html.fromHtml, so markup tags are not read
                // aloud.
                textToSpeak += v.findViewById<TextView>(R.id.tv_item_description).text
            } else {
                v.findViewById<View>(R.id.tv_item_description).visibility = View.GONE
            }
            // The image is added in code, circle-cropped to img_preview_size, with top and bottom
            // margins of a tenth of that size; for a 100 px size, that gives 10 px above and
            // below.
            if (dmInfo?.imagen.isNotNullOrEmpty()) {
                val container = v.findViewById<LinearLayout>(R.id.ll_item_container)
                val image = ImageView(context)
                val imgSize = parent.resources.getDimension(R.dimen.img_preview_size).toInt()
                Glide.with(context!!).load(dmInfo?.imagen).centerCrop()
                        .transform(CircleCrop()).override(imgSize, imgSize)
                        .placeholder(R.mipmap.icon_dailymessage).into(image)
                image.setOnClickListener { openIntentViewImageFromUrl(dmInfo?.imagen, context!!) }
                val llp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                llp.setMargins(0, imgSize / 10, 0, imgSize / 10)
                image.layoutParams = llp
                container.addView(image)
            }
            // Audio is played by an HTML audio element inside a WebView that is appended to the
            // same container as the image.
            if (dmInfo?.audio.isNotNullOrEmpty()) {
                val attachment = WebView(context!!)
                val settings = attachment.settings
                settings.javaScriptEnabled = true
                // The audio URL is HTML-escaped so it cannot break out of the src attribute
                attachment.loadData("<html><body><center><audio controls src='" +
                        TextUtils.htmlEncode(dmInfo?.audio ?: "") +
                        "' /></center></body></html>", "text/html", "UTF-8")
                // Zero is a fully transparent color, so the screen background shows behind the
                // audio control.
                attachment.setBackgroundColor(0)
                attachment.foregroundGravity = Gravity.CENTER_HORIZONTAL
                v.findViewById<LinearLayout>(R.id.ll_item_container).addView(attachment)
            }
        }

        // Engine initialization is asynchronous; synthesis starts only in this callback after a
        // non-error status, using the message id as the utterance id and the textToSpeak captured
        // above.
        tts = TextToSpeech(Parse.getApplicationContext(), TextToSpeech.OnInitListener { status: Int ->
            if (status != TextToSpeech.ERROR) {
                if (tts != null) tts!!.setLanguage(getUserLocaleOrDefault(activity))
                if (tts != null) {
                    tts!!.synthesizeToFile(textToSpeak, null, File(fileNameTts), dmInfo?.id)
                }
            }
        })
        // onDone compares the finished utterance with the message id, so only this message's
        // synthesis reveals the player buttons.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {
                if (utteranceId == dmInfo?.id) {
                    enablePlayerButtons()
                }
            }

            override fun onError(utteranceId: String) {}
        })
    }

    /**
     * Runs from the speech engine's callback thread, so the view changes are posted to the UI
     * thread; if the fragment has no activity any more, nothing happens.
     */
    fun enablePlayerButtons() {
        Thread {
            activity?.runOnUiThread {
                view.findViewById<View>(R.id.iv_seek_back).visibility = View.VISIBLE
                view.findViewById<View>(R.id.iv_seek_to).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.iv_play).setImageResource(R.mipmap.icon_play_sound)
            }
        }.start()
    }

    /**
     * Alternates between starting and pausing based on the tag, swapping the icon and tag each
     * time.
     */
    private fun handlePlay() {
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        if (ivPlay != null) {
            if ("p" == ivPlay.tag) {
                ivPlay.setImageResource(R.mipmap.icon_playing)
                startPlaying()
                ivPlay.tag = "s"
            } else {
                pausePlaying()
                ivPlay.setImageResource(R.mipmap.icon_play_sound)
                ivPlay.tag = "p"
            }
        }
    }

    /**
     * The player is created lazily on the first play and reused afterward, so pausing and playing
     * again resumes from the same position.
     */
    private fun startPlaying() {
        if (player == null) {
            player = MediaPlayer()
            try {
                player!!.setDataSource(fileNameTts)
                player!!.prepare()
            } catch (ignored: Exception) {
                // A player that could not be prepared, e.g. before the file is written, is not
                // kept, so a later tap prepares a fresh one.
                player!!.release()
                player = null
            }
        }
        try {
            // Start failures are ignored, so a tap that cannot play simply shows the playing icon
            // without sound.
            if (player != null) player!!.start()
        } catch (ignored: Exception) {
        }
    }

    private fun seekTo(seconds: Int) {
        // The new position is the current one plus seconds times 1000; at 5000 ms, a back seek
        // gives 5000 - 2000 = 3000 ms. Nothing happens before a player exists.
        if (player != null) player!!.seekTo(player!!.currentPosition + seconds * 1000)
    }

    private fun pausePlaying() {
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        ivPlay.setImageResource(R.mipmap.icon_play_sound)
        // The player is paused, not released, so startPlaying can resume it without preparing
        // again.
        if (player != null) player!!.pause()
    }

    private fun stopPlaying() {
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        ivPlay.setImageResource(R.mipmap.icon_play_sound)
        if (player != null) player!!.release()
        player = null
    }

    /**
     * The favorite menu is inflated first, so getItem(0) is its item; its icon reflects the
     * locally stored favorite state for this message.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_favorite, menu)
        if (dmInfo != null) {
            isFav = isFavorite(dmInfo?.id, Favorite.FAV_DAILY_MSG, parent)
            var menuItem: MenuItem? = null
            if (isFav) {
                menuItem = menu.getItem(0)
                menuItem?.setIcon(R.mipmap.icon_isfav)
            } else {
                menuItem = menu.getItem(0)
                menuItem?.setIcon(R.mipmap.icon_addfav)
            }
        }
        inflater.inflate(R.menu.menu_share_item, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_menu_add_favorite) {
            if (getMobileUser(parent) == null) {
                showPopupNonLogged(parent)
            } else {
                // The action is fixed from isFav at tap time, so the background thread and the UI
                // callback agree on whether to add or delete.
                val action = if (isFav) "del" else "add"
                val progress = CustomActivity.showProgressDia(-1)
                Thread {
                    // The web calls and the local favorites read run off the main thread; the
                    // result is applied back on the UI thread.
                    val user = getMobileUser(parent)
                    val favs = getFavorites(parent)
                    val resp: Response? = if (action == "add") {
                        addFavorite(user.id, Favorite.FAV_DAILY_MSG, dmInfo?.id, dmInfo?.titulo)
                    } else if (action == "del") {
                        removeFavorite(user.id, Favorite.FAV_DAILY_MSG, dmInfo?.id)
                    } else {
                        null
                    }
                    parent.runOnUiThread {
                        progress.dismiss()
                        // Only a successful response updates the local favorites, saves them, and
                        // flips isFav; otherwise the server message is shown if present, or else a
                        // generic send error.
                        if (resp != null && resp.isSuccess) {
                            var toastMsg = 0
                            if (action == "add") {
                                favs.addFavorite(dmInfo?.id, dmInfo?.titulo, Favorite.FAV_DAILY_MSG)
                            } else if (action == "del") {
                                favs.removeFavorite(dmInfo?.id, Favorite.FAV_DAILY_MSG)
                            }
                            // Guardo los favoritos modificados en la App
                            setFavorites(favs, parent)
                            isFav = !isFav
                            if (isFav) {
                                toastMsg = R.string.fav_added
                                item.setIcon(R.mipmap.icon_isfav)
                            } else {
                                toastMsg = R.string.fav_deleted
                                item.setIcon(R.mipmap.icon_addfav)
                            }
                            showToastLong(parent, getString(toastMsg))
                        } else {
                            showToastLong(parent,
                                    if (resp != null && resp.message.isNotNullOrEmptyOrNullString()
                                    ) resp.message else getString(R.string.error_sendinfo))
                        }
                    }
                }.start()
            }
            return true
        } else if (item.itemId == R.id.item_menu_share) {
            // The shared text is the localized section label with the title, then the raw
            // description as stored, including any HTML.
            if (dmInfo != null) shareTextAmen("""
                    ${getString(R.string.dailymessages)}: ${dmInfo?.titulo}
                    ${dmInfo?.descripcion}
                    """.trimIndent(), getString(R.string.app_name), getString(R.string.chooseone), parent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Releases the player before the fragment is destroyed so the media resources are not held
     * afterward.
     */
    override fun onDestroy() {
        // Stop may fail when the player was never prepared, so the error is ignored and the
        // player is still released and the reference cleared.
        if (player != null) {
            try {
                player!!.stop()
            } catch (ignored: Exception) {
            }
            player!!.release()
            player = null
        }
        // Stops any speech in progress and shuts the engine down, freeing it once the fragment is
        // gone.
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
        super.onDestroy()
    }

    /**
     * Argument keys: PARAM_DAILY_MESSAGE carries a parcelable message, and PARAM_DAILY_MSG_ID
     * carries a string id to fetch.
     */
    companion object {
        const val PARAM_DAILY_MESSAGE = "dm_msg"
        const val PARAM_DAILY_MSG_ID = "dm_id"
    }
}
