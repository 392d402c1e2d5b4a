/*
 * Shows one daily reading (date, title and HTML description) and lets the user step one day back
 * or forward within a fixed window. onCreateView reads the arguments and the user, and
 * onActivityCreated fetches the first reading on a background thread and hands it to showDetails.
 * The day arrows call changeDay, which asks the view model; handleStateChange then passes the
 * first returned reading back into showDetails. Each shown reading's description is synthesized by
 * text-to-speech into a cache file that a MediaPlayer plays. The options menu toggles the favorite
 * and shares the text. The fields reading, calDate, player and tts are shared by all of these
 * paths.
 */
package com.torronex.amenapp.ui

import android.app.ProgressDialog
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
import androidx.lifecycle.Observer
import com.torronex.amenapp.R
import com.torronex.amenapp.common.states.ViewState
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.ReadingV2
import com.torronex.amenapp.utils.Const
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmptyOrNullString
import com.torronex.amenapp.viewmodels.ReadingsViewModel
import com.torronex.amenapp.web.WebHelper
import com.parse.Parse
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class ReadingDetailsFragmentV2(val viewModel: ReadingsViewModel = ReadingsViewModel()) : CustomFragment() {
    private var llMediaPlayer: LinearLayout? = null
    private var player: MediaPlayer? = null
    private var muser: MobileUser? = null
    private var reading: ReadingV2? = null
    private var readingId: String? = null
    private var muserId: String? = null
    private lateinit var view: View
    private var readingType: String? = null
    private var title: String? = null
    private var description: String? = null
    private var isFav: Boolean = false
    private var isObserving: Boolean = false
    private var tts: TextToSpeech? = null
    /**
     * One fixed path is shared by synthesis and playback, so each newly synthesized reading
     * overwrites the previous audio.
     */
    private val fileNameTts = Parse.getApplicationContext().externalCacheDir!!.absolutePath + "/tts.mp3"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        view = inflater.inflate(R.layout.reading_details, null)
        muser = InstanciaDatosModelo.getMobileUser(parent)
        // With no user, an empty id is sent to the server instead of null.
        muserId = if (muser?.id != null) muser!!.id else ""

        // The reading id argument is optional; without it readingId stays null and is passed as
        // such to getLecturaDelDia.
        if (arg.getSerializable(PARAM_READING_ID)!=null)
            readingId = arg.getSerializable(PARAM_READING_ID) as String

        readingType = arg.getSerializable(PARAM_READING_TYPE) as String?
        if(readingType.isNotNullOrEmpty())
            // Type "1" picks icon_santodeldia, and any other non-empty type picks
            // icon_lecturadeldia.
            view.findViewById<ImageView>(R.id.ivReadingType).setImageResource(if(readingType=="1")R.mipmap.icon_santodeldia else R.mipmap.icon_lecturadeldia)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The progress dialog is shown before the thread starts and is dismissed on the UI thread,
        // whatever the fetch result.
        val pDialog = CustomActivity.showProgressDia(-1)
        pDialog.show()
        Thread {
            reading = WebHelper.getLecturaDelDia(muserId, readingId, Locale.getDefault().language.toLowerCase(Locale.getDefault()))

            parent.runOnUiThread {
                pDialog.dismiss()
                // The fetch can finish after the fragment is detached, when resources and views
                // must not be touched.
                if (!isAdded) return@runOnUiThread
                if(reading!=null){
                    showDetails(view)
                } else {
                    // When nothing is found, showDetails never runs, so the date arrows, player
                    // buttons and menu stay unwired.
                    Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
                }
            }
        }.start()
    }

    /**
     * calDate starts at today and is later moved to the shown reading's date; the min and max
     * bounds are fixed when the fragment is built, at MIN_DAYS before and MAX_DAYS after that
     * moment.
     */
    private val calDate: Calendar = Calendar.getInstance()
    private val calDateMin: Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -ReadingListFragment.MIN_DAYS)
    }
    private val calDateMax: Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, ReadingListFragment.MAX_DAYS)
    }

    /**
     * Parses a yyyy-MM-dd value, formats it as "MMMM d" in the device locale, then upper-cases the
     * first letter and lower-cases the rest; month 03 and day 05 give "March 5" in English, and
     * "marzo 5" becomes "Marzo 5" in Spanish.
     */
    private fun getShortDate(originalDate:String?): String {
        try {
            val parsedDate = SimpleDateFormat("yyyy-MM-dd").parse(originalDate)
            val date = SimpleDateFormat("MMMM d", Locale.getDefault()).format(parsedDate)
            return date.substring(0, 1).toUpperCase(Locale.getDefault()) + date.substring(1).toLowerCase(Locale.getDefault())
        } catch (e: Exception) {
        }
        // On a parse failure the input is returned unchanged, and a null input comes back as the
        // text "null".
        return originalDate.toString()
    }

    /**
     * Runs once for the first reading and again for every day change, so the listeners are
     * reassigned and a new TTS engine is built each time.
     */
    private fun showDetails(v: View?){
        val tvFecha = v!!.findViewById<TextView>(R.id.tvFecha_reading)
        if(reading!=null) {
            if(reading?.reading?.fecha.isNotNullOrEmptyOrNullString()){
               tvFecha.text = getShortDate(reading?.reading?.fecha)
               // Previous and next count from the shown reading's day.
               calDate.time = SimpleDateFormat("yyyy-MM-dd").parse(reading?.reading?.fecha)
            } else {
                tvFecha.text = ""
            }
        } else {
            tvFecha.text = ""
        }
        val tvTitulo = v.findViewById<TextView>(R.id.tvTitulo_reading)
        title = reading?.reading?.titulo
        tvTitulo.text = title ?: ""

        val tvDesc = v.findViewById<TextView>(R.id.tvDesc_reading)
        description = reading?.reading?.descripcion

        if(description!=null){
            tvDesc.text = Html.fromHtml(description)
        } else {
            tvDesc.text = ""
        }
        // The options menu is enabled only after a reading loads, because the favorite state
        // depends on the reading's id. It is rebuilt for every reading shown, so a day change
        // refreshes the favorite icon and state.
        setHasOptionsMenu(true)
        parent.invalidateOptionsMenu()

        // The text is taken from the rendered TextView, so HTML markup is not spoken.
        val descriptionTts = tvDesc.text.toString()

        // The description is synthesized to a file that the media player plays back
        tts = TextToSpeech(Parse.getApplicationContext()) { status ->
            if (status != TextToSpeech.ERROR) {
                tts?.language = Utils.getUserLocaleOrDefault(activity)
                tts?.synthesizeToFile(descriptionTts, null, File(fileNameTts), reading?.reading?.id)
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                override fun onError(utteranceId: String) {}
                override fun onDone(utteranceId: String) {
                    // onDone fires off the main thread; comparing against the current reading id
                    // keeps a late finish from an earlier reading from enabling the buttons.
                    if (utteranceId == reading?.reading?.id) enablePlayerButtons()}
            })
        }

        llMediaPlayer = v.findViewById(R.id.ll_media_player_reading)
        val ivPlay = v.findViewById<View>(R.id.iv_play)
        // The tag records what the next press does: "p" plays, "s" pauses.
        ivPlay.tag = "p"
        ivPlay.setOnClickListener { handlePlay() }

        // The seek buttons move playback two seconds back or forward.
        v.findViewById<View>(R.id.iv_seek_back).setOnClickListener { seekTo(-2) }
        v.findViewById<View>(R.id.iv_seek_to).setOnClickListener { seekTo(2) }

        v.findViewById<View>(R.id.tvDate_left_reading).setOnClickListener {
            // Going back is allowed only while calDate is strictly after the lower bound; going
            // forward only while it is strictly before the upper bound.
            if (calDateMin.time.compareTo(calDate.time) < 0) {
                changeDay(-1)
            } else {
                Utils.showToast(context, getString(R.string.unavailable_date))
            }
        }
        v.findViewById<View>(R.id.tvDate_right_reading).setOnClickListener {
            if (calDate.time.compareTo(calDateMax.time) < 0) {
                changeDay(1)
            } else {
                Utils.showToast(context, getString(R.string.unavailable_date))
            }
        }

    }

    /**
     * Called from the TTS listener thread, so the view work is posted to the UI thread; a null
     * activity (detached fragment) skips it.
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
     * calDate is moved before the request. If that day yields no reading, calDate stays on it,
     * because only showDetails resets it from the loaded reading.
     */
    private fun changeDay(plusDays: Int) {
        calDate.add(Calendar.DAY_OF_MONTH, plusDays)
        val fecha = getDateFromCalendar()

        // The observer is registered on the first day change only, so repeated changes do not
        // stack duplicate callbacks.
        if (!isObserving) {
            viewModel.viewState.observe(this, Observer { handleStateChange(it) })
            isObserving = true
        }
        // The first page of up to Const.PAGE_SIZE_20 readings is requested, with the user's locale
        // or else the device language.
        viewModel.getAllReadings(readingType.toString(), fecha, muserId.toString(), muser?.locale ?: Locale.getDefault().language.toLowerCase(), 0, Const.PAGE_SIZE_20)
    }

    /**
     * Locale.US keeps the digits ASCII in the yyyy-MM-dd string sent to the server.
     */
    private fun getDateFromCalendar(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calDate.time)

    private fun handleStateChange(state: ViewState?) {
        when (state) {
            is ViewState.NoData -> {
                Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
            }
            is ViewState.HasDataList<*> -> {
                // Before switching readings, the player is released and onDestroy is called
                // directly, which also shuts down the current TTS engine before showDetails builds
                // a new one.
                stopPlaying()
                onDestroy()
                val readingsList = (state.dataList as ArrayList<ReadingV2>)
                // Only the first reading of the returned list is shown.
                if(readingsList.size>0) {
                    reading = readingsList[0]
                    showDetails(view)
                } else
                    Utils.showToastLong(parent, getString(R.string.info_not_found_for) + ": " + getShortDate(getDateFromCalendar()))
            }
            else -> {
            }
        }
    }

    /**
     * Leaving the foreground stops any synthesis in progress and shuts the engine down; the player
     * is left as it is.
     */
    override fun onPause() {
        tts?.let{
            it.stop()
            it.shutdown()
        }
        super.onPause()
    }

    /**
     * If startPlaying fails, stopPlaying has already restored the play icon and player is null, so
     * the tag goes back to "p".
     */
    private fun handlePlay() {
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        if (ivPlay != null) {
            if (ivPlay.tag === "p") {
                ivPlay.setImageResource(R.mipmap.icon_playing)
                startPlaying()
                ivPlay.tag = if (player != null) "s" else "p"
            } else {
                pausePlaying()
                ivPlay.setImageResource(R.mipmap.icon_play_sound)
                ivPlay.tag = "p"
            }
        }
    }

    /**
     * A paused player is resumed as is; a new one is prepared synchronously from the audio file.
     */
    private fun startPlaying() {
        if (player == null) {
            player = MediaPlayer()
            try {
                player!!.setDataSource(fileNameTts)
                player?.prepare()
            } catch (e: Exception) {
                // The file is not written yet or cannot be read: the player is dropped, so the
                // next play prepares it again, and the button shows play.
                stopPlaying()
                return
            }
        }
        try {
            player?.start()
        } catch (e: Exception) {
        }
    }

    /**
     * The offset is in seconds and is converted to milliseconds; at 5000 ms, seekTo(-2) asks for
     * 3000 ms.
     */
    private fun seekTo(seconds: Int){
        player?.let{
            it.seekTo(it.currentPosition + (seconds*1000))
        }
    }

    private fun pausePlaying() {
        view.findViewById<ImageView>(R.id.iv_play).setImageResource(R.mipmap.icon_play_sound)
        player?.pause()
    }

    /**
     * Dropping the reference makes the next startPlaying reload the file, which picks up audio
     * synthesized for a newly shown reading.
     */
    private fun stopPlaying() {
        view.findViewById<ImageView>(R.id.iv_play).setImageResource(R.mipmap.icon_play_sound)
        player?.release()
        player = null
    }

    /**
     * The favorite menu is inflated first, so its item is index 0 when the icon is set; share is
     * appended after it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_favorite, menu)
        isFav = InstanciaDatosModelo.isFavorite(reading?.reading?.id, readingType, parent)
        if (isFav)
            menu.getItem(0).setIcon(R.mipmap.icon_isfav)
        else
            menu.getItem(0).setIcon(R.mipmap.icon_addfav)
        inflater.inflate(R.menu.menu_share_item, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The add or remove choice is fixed from isFav before the thread runs. The local favorites
     * list is updated, saved and isFav flipped only after a successful server response.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_menu_add_favorite) {
            if (muser == null) {
                Utils.showPopupNonLogged(parent)
            } else {

                val action = if (isFav) "del" else "add"

                val pDialog = CustomActivity.showProgressDia(-1)

                Thread {

                    val muser = InstanciaDatosModelo.getMobileUser(parent)
                    val favorites = InstanciaDatosModelo.getFavorites(parent)
                    val response = if (action == "add") {
                        WebHelper.addFavorite(muser.id, readingType, reading?.reading?.id, reading?.reading?.titulo)
                    } else if(action == "del") {
                        WebHelper.removeFavorite(muser.id, readingType, reading?.reading?.id)
                    } else null

                    parent.runOnUiThread {
                        pDialog.dismiss()
                        if (response?.isSuccess()==true) {
                            if(action == "add")
                                favorites.addFavorite(reading?.reading?.id, reading?.reading?.titulo, readingType)
                            else if(action == "del") {
                                favorites.removeFavorite(reading?.reading?.id, readingType)
                            }

                            InstanciaDatosModelo.setFavorites(favorites, parent)

                            isFav = !isFav

                            val toastMsg = if (isFav) {
                                item.setIcon(R.mipmap.icon_isfav)
                                R.string.fav_added
                            } else {
                                item.setIcon(R.mipmap.icon_addfav)
                                R.string.fav_deleted
                            }

                            Utils.showToastLong(parent, getString(toastMsg))


                        } else {
                            // A failure shows the server's message when one is present, otherwise
                            // a generic error.
                            val msg = if(response?.message.isNotNullOrEmptyOrNullString()) response?.message else getString(R.string.error_sendinfo)
                            Utils.showToastLong(parent, msg)
                        }
                    }
                }.start()
            }
            return true
        } else if (item.itemId == R.id.item_menu_share) {
            // The shared text prefixes the type label for "2" or "1", then the title and the raw
            // description; the branch then falls through to the superclass result.
            Utils.shareTextAmen(
                    (if(readingType=="2") getString(R.string.lecturadeldia) else if(readingType=="1") getString(R.string.santodeldia) else "") + ": " + title+ "\n\n" + description+ "\n\n",
                    getString(R.string.app_name),
                    getString(R.string.chooseone),
                    parent
            )
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Argument keys read with getSerializable in onCreateView.
         */
        const val PARAM_READING_ID = "p_read_id"
        const val PARAM_READING_TYPE = "p_read_type"
    }

    override fun onDestroy() {
        // The player is stopped, released and the reference dropped, so the next startPlaying
        // builds a fresh instance.
        if(player!=null) {
            // stop() is wrapped because MediaPlayer throws IllegalStateException when stopped in
            // an invalid state, and release must still run.
            try {
                player?.stop()
            } catch (e: Exception){}
            player?.release()
            player = null
        }
        tts?.let {
            it.stop()
            it.shutdown()
        }
        super.onDestroy()
    }
}
