/*
 * Shows a paged list of daily messages: either the listing for the current day, filtered by the
 * user or by the device's language and location, or the results of a search when a criteria string
 * arrives in the fragment arguments. onResume re-reads the user and calls setProgramList, which
 * wires the list's swipe and click handling and starts loading from the first page. loadNextPage
 * then fetches each page on a background thread and appends it on the UI thread. The options menu
 * offers search and add, which work for a user who is religious or has a subscription and
 * otherwise lead to a donation screen. Screens hand data to each other through extras on the
 * parent activity's intent.
 */
package com.torronex.amenapp.ui

import android.app.ProgressDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.AudioPlayerSheetFragment
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.PagingFragment
import com.torronex.amenapp.custom.SwipeDetector
import com.torronex.amenapp.models.DailyMessage
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.Response
import com.torronex.amenapp.utils.Const
import com.torronex.amenapp.utils.StaticData
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmptyOrNullString
import com.torronex.amenapp.web.WebHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DailyMessageListFragmentNew : PagingFragment() {

    /**
     * Search text from the arguments; when it is non-null, loadNextPage calls the search endpoint
     * instead of the daily listing.
     */
    private var criteria: String? = null
    /**
     * Current user, or null when nobody is logged in; re-read in onCreateView and again in
     * onResume.
     */
    var muser: MobileUser? = null

    /**
     * Backs ProgramAdapter; the click, edit and delete handlers index into it by list position.
     */
    private val pList = ArrayList<DailyMessage>()

    /**
     * Progress dialog for deletes, created on the first delete and shown again for later ones.
     */
    var pd: ProgressDialog? = null
    /**
     * The menu and its inflater are kept from onCreateOptionsMenu so createMenuOptions can inflate
     * into them.
     */
    private var inflater: MenuInflater? = null
    private var menu: Menu? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Once read, the criteria is also removed from the parent activity's intent so it is not
        // picked up from there again.
        if (arg.containsKey(PARAM_CRITERIA)) {
            criteria =
                arg.getSerializable(PARAM_CRITERIA) as String
            parent.intent.removeExtra(PARAM_CRITERIA)
        }
        setHasOptionsMenu(true)


        muser = InstanciaDatosModelo.getMobileUser(parent)
        return inflater.inflate(R.layout.daily_message_list, null)
    }

    /**
     * Runs on every onResume and after each delete, so the list is always rebuilt from the first
     * page.
     */
    fun setProgramList(v: View?) {
        initPagingList(v!!.findViewById(R.id.listMensajesdeldia), ProgramAdapter())
        val detector = SwipeDetector()
        list.setOnTouchListener(detector)
        list.setOnItemClickListener { _: AdapterView<*>?, row: View, i: Int, _: Long ->
            // A swipe on one of the user's own messages shows or hides its edit/delete buttons
            if (muser != null && pList[i].mobile_user_id == muser!!.id
                && detector.swipeDetected()
            ) {
                row.findViewById<Group>(R.id.group_dailymsg_item).visibility =
                    if (detector.action == SwipeDetector.Action.RL) View.VISIBLE else View.INVISIBLE
                return@setOnItemClickListener
            }
            // The tapped message travels to the details screen as an intent extra.
            parent.intent.putExtra("dm_msg", pList[i])
            (parent as ActividadBaseTabsAmen).launchFragment("dailymsg_details")
        }
        loadEventList()
    }

    /**
     * Clears the rows and notifies the adapter before loading, so rows from an earlier load are
     * not shown while page 0 is fetched.
     */
    private fun loadEventList() {
        reset()
        pList.clear()
        adapter.notifyDataSetChanged()
        footer.visibility = View.GONE
        loadNextPage()
    }

    /**
     * Only the first page shows a blocking progress dialog; later pages rely on the paging footer.
     */
    override fun loadNextPage() {
        onStartLoading()
        var pd: ProgressDialog? = null
        if (page == 0) {
            pd = CustomActivity.showProgressDia(-1)
        }
        // The thread captures this read-only copy, so it dismisses the dialog shown for this
        // request; it shadows the pd field.
        val pdLocal = pd
        Thread {
            var userId: String? = null
            var lng: String? = null
            var lat: String? = null
            var language: String? = null
            // A logged-out user is described by the device language plus device coordinates,
            // falling back to coordinates from the API, or none; a logged-in user sends only an id
            // and, when set, their locale.
            if (muser == null) {
                language = Locale.getDefault().language.lowercase(Locale.getDefault())
                val providerLatLng = InstanciaDatosModelo.getLocation()
                if (providerLatLng != null) {
                    lat = providerLatLng.latitude.toString()
                    lng = providerLatLng.longitude.toString()
                } else if (InstanciaDatosModelo.getApiCoordinates() != null) {
                    lat = InstanciaDatosModelo.getApiCoordinates().latitude.toString()
                    lng = InstanciaDatosModelo.getApiCoordinates().longitude.toString()
                }
            } else {
                userId = muser!!.id
                if (muser!!.locale.isNotNullOrEmpty()) {
                    language = muser!!.locale
                }
            }
            // The day's date is formatted as year-month-day to select the messages for the current
            // day.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val currentDate = sdf.format(Date(System.currentTimeMillis()))

            val searchCriteria = criteria
            // The search request takes only page, page size, user id and criteria; date, language
            // and location apply only to the daily listing.
            val response: Response? = if (searchCriteria != null) {
                WebHelper.buscarMensajesdeldia(
                    page, Const.PAGE_SIZE_20,
                    userId, searchCriteria
                )
            } else {
                WebHelper.getListadoMensajesdeldia(
                    page, Const.PAGE_SIZE_20,
                    userId, currentDate, null, language, lat, lng
                )
            }
            parent.runOnUiThread {
                pdLocal?.dismiss()
                // The generic error dialog appears only when the first page gets no response at
                // all.
                if (page == 0 && response == null) Utils.showDialog(
                    parent, StaticData.getErrorMessage(),
                    false
                )
                // A non-empty list is appended, and its size goes to onFinishLoading so paging can
                // tell whether more pages may follow.
                if (response != null && response.data is ArrayList<*>
                    && (response.data as ArrayList<*>).size != 0
                ) {
                    val newList = response.data as ArrayList<DailyMessage>
                    pList.addAll(newList)
                    adapter.notifyDataSetChanged()
                    onFinishLoading(newList.size)
                } else {
                    // The default "not found" text is replaced by the server's message when one is
                    // present.
                    var msg = parent.getString(R.string.info_not_found)
                    if (response != null && response.message.isNotNullOrEmpty()) {
                        msg = response.message
                    }
                    Utils.showDialog(parent, msg, false)
                    onFinishLoading(0)
                }
            }
        }.start()
    }

    /**
     * Dereferences muser without a check, so every caller tests muser for null first.
     */
    private val isDigitalApostle: Boolean
        get() = muser!!.isReligious || InstanciaDatosModelo.getSubscriptionId(parent) > 0

    /**
     * Search is inflated before add, so item 0 is search and item 1 is add, which the icon code in
     * onCreateOptionsMenu relies on.
     */
    private fun createMenuOptions() {
        if (muser != null && inflater != null) {
            inflater!!.inflate(R.menu.menu_search_items, menu)
            inflater!!.inflate(R.menu.menu_add_item, menu)
            if (menu != null) super.onCreateOptionsMenu(menu!!, inflater!!)
        }
    }

    /**
     * A logged-out user gets no menu items; locked icons mark items that lead to the donation
     * screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (muser != null) {
            this.menu = menu
            this.inflater = inflater
            createMenuOptions()
            if (this.menu != null) {
                if (muser != null && isDigitalApostle) {
                    this.menu!!.getItem(0).setIcon(R.mipmap.icon_search)
                    this.menu!!.getItem(1).setIcon(R.mipmap.icon_add)
                } else {
                    this.menu!!.getItem(0).setIcon(R.mipmap.icon_search_locked)
                    this.menu!!.getItem(1).setIcon(R.mipmap.icon_add_locked)
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_menu_search -> {
                if (muser == null) Utils.showPopupNonLogged(
                    parent
                )
                else if (isDigitalApostle) {
                    // This field becomes the input of the search dialog; on confirm the keyboard
                    // is hidden and its text is searched.
                    val filter = EditText(parent)
                    filter.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    Utils.showDialog(
                        parent, resources.getString(R.string.type_criteria_to_search),
                        resources.getString(R.string.search), { dialog, which: Int ->
                            Utils.hideKeyboard(
                                parent,
                                filter
                            )
                            searchDailyMessages(filter.text.toString())
                        }, filter, true
                    )
                } else goToDonation()
            }

            R.id.item_menu_add -> {
                if (muser == null) Utils.showPopupNonLogged(
                    parent
                )
                else {
                    if (isDigitalApostle) {
                        parent.intent.putExtra("dm_action", "dm_send")
                        parent.intent.removeExtra("dm_msg")
                        (parent as ActividadBaseTabsAmen).launchFragment("dailymsg_add")
                    } else goToDonation()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs at least three characters: "abc" launches the search, "ab" only shows a toast.
     */
    private fun searchDailyMessages(txt: String?) {
        if (txt != null && txt.length > 2) {
            InstanciaDatosModelo.setTempTxtCriteriaDailyMsg(parent, txt)
            // The criteria is both stored and put in the intent under PARAM_CRITERIA before the
            // "dailymsg" fragment is launched.
            parent.intent.putExtra(PARAM_CRITERIA, txt)
            (parent as ActividadBaseTabsAmen).launchFragment(
                "dailymsg"
            )
        } else Utils.showToastLong(
            parent,
            resources.getString(R.string.type_min_3_chars)
        )
    }

    private fun goToDonation() {
        // "p_ret" names the screen to come back to after the donation screen.
        parent.intent.putExtra("p_ret", "dailymsg")
        (parent as ActividadBaseTabsAmen).launchFragment("user_donate")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // loader comes from PagingFragment and is cleared along with the view.
        if (loader != null) loader.clear()
    }

    /**
     * Re-reading the user here lets a login or logout since the last visit change the query and
     * menu behaviour.
     */
    override fun onResume() {
        super.onResume()
        muser = InstanciaDatosModelo.getMobileUser(parent)
        setProgramList(view)
    }

    /**
     * Binds each message row; the delete, edit and play listeners are recreated on every bind.
     */
    private inner class ProgramAdapter : BaseAdapter() {
        private var btnPlay: ImageView? = null
        private var mPlayer: MediaPlayer? = null
        /**
         * Overwritten on each getView call, so the listeners capture locals such as id, position
         * and the text to read instead of reading this field later.
         */
        lateinit var infoDailyMsg: DailyMessage
        override fun getCount(): Int {
            return pList.size
        }

        override fun getItem(position: Int): DailyMessage {
            return pList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, v: View?, container: ViewGroup): View {
            var v = v
            if (v == null) {
                v = getLayoutInflater(null).inflate(R.layout.daily_message_item, null)
            }
            // Recycled rows are rebound completely, and both branches below reset the image and
            // the title visibility.
            infoDailyMsg = getItem(position)
            // The author image is loaded only for public messages ("N") whose author has an image;
            // otherwise a recycled view is set back to the default icon.
            if (infoDailyMsg.private_message
                    .isNotNullOrEmpty() && infoDailyMsg.private_message == "N"
                && infoDailyMsg.muser != null && infoDailyMsg.muser?.imagen
                    .isNotNullOrEmpty()
            ) {
                Glide.with(context!!)
                    .load(infoDailyMsg.muser?.imagen)
                    .centerCrop()
                    .transform(CircleCrop())
                    .placeholder(R.mipmap.icon_dailymessage)
                    .into(v!!.findViewById<ImageView>(R.id.imgReligioso_mensajedeldiaitem))
            } else {
                val img = v!!.findViewById<ImageView>(R.id.imgReligioso_mensajedeldiaitem)
                Glide.with(context!!).clear(img)
                img.setImageResource(R.mipmap.icon_dailymessage)
            }

            val txt = v!!.findViewById<TextView>(R.id.lblTitulo_mensajedeldiaitem)
            // Without a title the title view is hidden, and shown again when the row is recycled
            // for a message with a title.
            if (infoDailyMsg.titulo.isNotNullOrEmptyOrNullString()) {
                txt.text = infoDailyMsg.titulo
                txt.visibility = View.VISIBLE
            } else txt.visibility = View.GONE

            btnPlay = v.findViewById(R.id.btnDailyMsgPlay)
            btnPlay?.tag = "s"
            // The audio text is the title, a newline, then the description with its HTML converted
            // to plain text.
            val textoAReproducir = """${infoDailyMsg.titulo}
${Html.fromHtml(infoDailyMsg.descripcion)}"""

            val borrar = v.findViewById<ImageView>(R.id.btnDelete_dailymsgitem)
            val modificar = v.findViewById<ImageView>(R.id.btnEdit_dailymsgitem)
            val id = infoDailyMsg.id
            // One listener serves both buttons, recognising delete by view id and edit by identity
            // with the edit view.
            val listener =
                View.OnClickListener { view: View ->
                    val vid = view.id
                    if (borrar != null && vid == borrar.id) {
                        if (pd == null) {
                            pd = CustomActivity.showProgressDia(-1)
                        } else {
                            pd!!.show()
                        }
                        Thread {
                            // The delete request runs off the main thread; the delete button is
                            // reached only through the swipe that shows it on the user's own
                            // messages.
                            val response = WebHelper.deleteDailyMessage(
                                muser!!.id, id
                            )
                            parent.runOnUiThread {
                                pd!!.dismiss()
                                var msg: String? = null
                                if (response.isSuccess) {
                                    // Removes the row at the position captured when this row was
                                    // bound.
                                    pList.removeAt(position)
                                    adapter.notifyDataSetChanged()
                                    msg =
                                        getString(R.string.conversationdeleted)
                                } else {
                                    msg =
                                        getString(R.string.couldntdeletedconversation)
                                }
                                // A server message replaces either default text.
                                if (response.message
                                        .isNotNullOrEmpty()
                                ) msg = response.message
                                // After a delete the whole list is reloaded from the first page
                                // and the paging footer is hidden.
                                setProgramList(this@DailyMessageListFragmentNew.view)
                                footer.visibility =
                                    View.GONE
                                Utils.showToastLong(parent, msg)
                            }
                        }.start()
                    } else if (view === modificar) {
                        // Editing reuses the "dailymsg_add" screen, marked by "dm_edit" and given
                        // the message to change.
                        parent.intent.putExtra(
                            "dm_action", "dm_edit"
                        )
                        parent.intent.putExtra(
                            "dm_msg", getItem(position)
                        )
                        (parent as ActividadBaseTabsAmen).launchFragment(
                            "dailymsg_add"
                        )
                    }
                }
            borrar?.setOnClickListener(listener)
            modificar?.setOnClickListener(listener)
            // The play button opens a bottom sheet with the text to read aloud and the message id.
            btnPlay?.setOnClickListener {
                val audioPlayerSheetFragment =
                    AudioPlayerSheetFragment(textoAReproducir, id)
                audioPlayerSheetFragment.show(
                    parent.supportFragmentManager,
                    "AudioPlayerSheetFragment"
                )
            }
            System.gc()
            return v
        }
    }

    companion object {
        /**
         * Key used both in the fragment arguments and in the parent intent to carry the search
         * criteria.
         */
        const val PARAM_CRITERIA = "dm_list_crit"
    }
}
