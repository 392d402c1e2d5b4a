/*
 * Bottom sheet that reads a text aloud. It uses TextToSpeech to synthesize the trimmed text into
 * an mp3 in the external cache, named after objectId, and then plays that file with MediaPlayer.
 * When that utterance finishes, the seek buttons appear and playback starts. The play button then
 * toggles between play and pause, and the seek buttons jump two seconds. The player is created
 * lazily on the first successful play, and onDestroy releases both the player and the engine.
 */
package com.torronex.amenapp.custom

import android.app.ProgressDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torronex.amenapp.R
import com.torronex.amenapp.utils.Const
import com.torronex.amenapp.utils.Utils
import com.parse.Parse
import java.io.File

class AudioPlayerSheetFragment(private var textToSpeech: String = "", private val objectId: String = "") : BottomSheetDialogFragment(){

    /**
     * Each objectId maps to its own cache file path, built once when the fragment is constructed.
     */
    private val fileNameTts = Parse.getApplicationContext().externalCacheDir?.absolutePath + "/tts_"+objectId+".mp3"

    private lateinit var btnPlay: ImageView
    private lateinit var btnSeekBack: ImageView
    private lateinit var btnSeekTo: ImageView
    private var tts: TextToSpeech? = null

    private var player: MediaPlayer? = null
    private var pd: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.audio_player_container,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnPlay = view.findViewById(R.id.iv_play)
        btnSeekTo = view.findViewById(R.id.iv_seek_to)
        btnSeekBack = view.findViewById(R.id.iv_seek_back)

        initialize()
    }

    private val progressDialog: ProgressDialog
        get() {
            if (pd == null) {
                pd = ProgressDialog(context, R.style.MyTheme)
                pd!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            }

            return pd!!
        }

    /**
     * Runs from onViewCreated after the buttons are bound, because the listeners set below use
     * them.
     */
    private fun initialize() {
        // Trimmed before synthesis, so leading and trailing whitespace is not spoken.
        textToSpeech = textToSpeech.trim()

        // Synthesize the text into a cache file once the engine is ready
        tts = TextToSpeech(Parse.getApplicationContext()) { status ->
            if (status != TextToSpeech.ERROR) {
                tts?.language = Utils.getUserLocaleOrDefault(activity)
                tts?.synthesizeToFile(textToSpeech, null, File(fileNameTts), objectId)
            }
        }

        // Registered right after the engine is created, so onDone and onError report the synthesis
        // queued in the init callback above.
        tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
            }

            override fun onDone(utteranceId: String) {
                // Only the synthesis queued with objectId as its utterance id starts playback.
                // It runs on the engine's thread, so the button changes are posted to the UI thread.
                if(utteranceId == objectId){
                    enablePlayerButtons()
                    activity?.runOnUiThread { handlePlay() }
                }
            }

            // Any utterance error shows a toast and closes the sheet.
            override fun onError(utteranceId: String) {
                handleAudioError()
            }
        })

        // The tag records the next action: TAG_PLAY means a tap starts playback, and TAG_STOP
        // means a tap pauses.
        btnPlay.tag = Const.TAG_PLAY
        btnPlay.setOnClickListener {
            handlePlay()
        }
        btnSeekBack.setOnClickListener {
            // Seeks two seconds back; seekTo converts the value to milliseconds.
            seekTo(-2)
        }
        btnSeekTo.setOnClickListener {
            seekTo(2)
        }
    }

    /**
     * The worker thread only hands the update to runOnUiThread; if the fragment is detached,
     * activity is null and nothing changes.
     */
    private fun enablePlayerButtons() {
        Thread {
            activity?.runOnUiThread {
                btnSeekTo.visibility = View.VISIBLE
                btnSeekBack.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Shows the toast and dismisses the sheet on the UI thread, and is skipped when activity is
     * null.
     */
    private fun handleAudioError() {
        Thread {
            activity?.runOnUiThread {
                Utils.showToast(activity, R.string.audio_not_played)
                dismiss()
            }
        }.start()
    }

    /**
     * Each call flips the state. The first call after synthesis sees TAG_PLAY, starts playback and
     * sets TAG_STOP; the next tap pauses and restores TAG_PLAY.
     */
    private fun handlePlay() {
        if (btnPlay.tag == Const.TAG_PLAY) {
            startPlaying()
            btnPlay.setImageResource(R.mipmap.icon_playing)
            btnPlay.tag = Const.TAG_STOP
        } else {
            pausePlaying()
            btnPlay.setImageResource(R.mipmap.icon_play_sound)
            btnPlay.tag = Const.TAG_PLAY
        }
    }

    private fun startPlaying() {
        // Prepares the player lazily, only on the first play that succeeds, because the file exists
        // only after synthesis finishes.
        if (player == null) {
            player = MediaPlayer().apply {
                try {
                    setDataSource(fileNameTts)
                    prepare()
                } catch (e: Exception) {
                    // Not kept, so a later tap prepares again once the file exists.
                    release()
                    return
                }
            }
        }

        // Errors from start, such as a player in the wrong state, are caught and ignored.
        try {
            player?.start()
        } catch (e: Exception) {
        }
    }

    /**
     * Moves the position by the given number of seconds. At 5000 ms, seekTo(2) targets 7000 ms and
     * seekTo(-2) targets 3000 ms. It does nothing before the player exists.
     */
    private fun seekTo(to: Int) {
        player?.let {
            val value =  if(it == null) 0 else to*1000
            player!!.seekTo(it.currentPosition.plus(value))
        }
    }

    /**
     * Pauses the player and resets the icon, but leaves the tag to the caller.
     */
    private fun pausePlaying() {
        btnPlay.setImageResource(R.mipmap.icon_play_sound)
        player?.let {
            it.pause()
        }
    }

    /**
     * Stop can throw when the player was never started or is in an error state, so it is guarded;
     * release and clearing the field still follow.
     */
    override fun onDestroy() {
        player?.let {
            try {
                it.stop()
            } catch (e: Exception) {
            }
            it.release()
            player = null
        }
        // Stops any pending synthesis and shuts the engine down so it does not outlive the sheet.
        tts?.let {
            it.stop()
            it.shutdown()
        }
        super.onDestroy()
    }
}
