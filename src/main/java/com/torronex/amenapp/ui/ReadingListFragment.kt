/*
 * Shows a paged list of readings for one date and reading type, or the search results for a
 * criteria string, and lets the signed-in author swipe their own rows to edit or delete them.
 * onCreateView reads the date, type and criteria from the arguments, and onResume calls
 * setProgramList, which wires the ListView and starts loading from the first page. In search mode
 * the ApiClient callbacks go to handleResponse; otherwise viewModel.getAllReadings reports through
 * the viewState LiveData to handleStateChange and handleAllReadingsResponse. Both paths append to
 * pList and call onFinishLoading. Menu actions, the date picker and row buttons do not change the
 * list in place: they put extras on the parent's intent and launch a fragment by tag.
 */
package com.torronex.amenapp.ui

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.graphics.BitmapFactory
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
import android.widget.ListView
import android.widget.TextView

import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.common.states.ViewState
import com.torronex.amenapp.custom.AudioPlayerSheetFragment
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.PagingFragment
import com.torronex.amenapp.custom.SwipeDetector
import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.ReadingV2
import com.torronex.amenapp.tools.ImageLoader
import com.torronex.amenapp.utils.Commons
import com.torronex.amenapp.utils.Const
import com.torronex.amenapp.utils.ImageUtils
import com.torronex.amenapp.utils.StaticData
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmptyOrNullString
import com.torronex.amenapp.viewmodels.ReadingsViewModel
import com.torronex.amenapp.web.ApiClient

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import com.torronex.amenapp.R

/**
 * A fragment built without an argument creates its own ReadingsViewModel directly through the
 * constructor.
 */
class ReadingListFragment(
    val viewModel: ReadingsViewModel = ReadingsViewModel()
) : PagingFragment() {

    /**
     * The progress dialog is shared by first-page loads, view-state changes and deletes, and each
     * of those paths may create, show or dismiss it.
     */
    var pd: ProgressDialog? = null
    /**
     * The default "2" also decides navigation: goToDetails opens "evangelio" for "2" and "saint"
     * for any other type.
     */
    private var readingType = ""
    private var imgLoader: ImageLoader? = null
    /**
     * Null means no signed-in user; it is re-read in onCreateView, loadNextPage and onResume.
     */
    private var muser: MobileUser? = null

    /**
     * Holds the date sent to getAllReadings; it comes from PARAM_FECHA when that argument is
     * present, otherwise from Commons.getToday().
     */
    private var date = ""
    /**
     * Created on first use and reused afterwards, so it reopens on the last date picked.
     */
    private var datePicker: DatePickerDialog? = null
    /**
     * Captured in onCreateOptionsMenu together with menu so that createMenuOptions can inflate
     * into them.
     */
    private var inflater: MenuInflater? = null
    private var menu: Menu? = null
    /**
     * When non-null the fragment is in search mode: loadNextPage calls searchReadings and the
     * options menu stays empty.
     */
    private var criteria: String? = null

    /**
     * Starts at the current time, is updated by calendarDate and supplies the picker's initial
     * day.
     */
    private val calDate = Calendar.getInstance()
    /**
     * Backs ProgramAdapter; list positions index straight into it.
     */
    val pList = ArrayList<ReadingV2>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The icon is decoded only for its size, so the placeholder and the image loader match its
        // width and height.
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.icon_profile)
        bmNoImg = ImageUtils.getPlaceHolderImage(R.mipmap.icon_profile, bm.width, bm.height)
        imgLoader = ImageLoader(parent, R.mipmap.icon_profile, bmNoImg.width, bmNoImg.height)

        // Only the non-search path reports through viewState; search results arrive in the
        // ApiClient callbacks instead.
        viewModel.viewState.observe(this) { viewState ->
            handleStateChange(viewState)
        }

        date = if (getArg().getSerializable(PARAM_FECHA) != null) {
            getArg().getSerializable(PARAM_FECHA) as String
        } else {
            Commons.getToday()
        }

        readingType = if (getArg().getSerializable("p_read_type") != null) {
            getArg().getSerializable("p_read_type") as String
        } else {
            "2"
        }

        // The criteria extra is removed from the parent's intent after it is read, so a later
        // launch of "readings" does not repeat the search unless searchReadings sets the extra
        // again.
        if (getArg().containsKey(PARAM_CRITERIA)) {
            criteria = getArg().getSerializable(PARAM_CRITERIA) as String
            parent.intent.removeExtra(PARAM_CRITERIA)
        }

        setHasOptionsMenu(true)

        muser = InstanciaDatosModelo.getMobileUser(parent)

        // The layout is inflated with a null root, so no parent applies layout params to its root.
        return inflater.inflate(R.layout.reading_list, null)
    }

    /**
     * Called from onResume and after every delete, so each call re-wires the list and reloads it
     * from the first page.
     */
    fun setProgramList(v: View?) {
        val listReading = v?.findViewById<ListView>(R.id.listLecturas)

        initPagingList(listReading!!, ProgramAdapter())

        // The same detector acts as the touch listener and is queried by the click listener, which
        // lets a swipe be told apart from a tap on the same row.
        val detector = SwipeDetector()
        list.setOnTouchListener(detector)
        list.setOnItemClickListener { _: AdapterView<*>?, view: View, position: Int, _: Long ->
            // A swipe on one of the user's own readings toggles its action buttons instead of opening it
            if (muser != null && pList[position].reading.mobileUserId == muser?.id) {
                if (detector.swipeDetected()) {
                    val group: LinearLayout = view.findViewById(R.id.group_reading_item)
                    // A right-to-left swipe shows the row's edit and delete group; a swipe in any
                    // other direction hides it.
                    val visibility = if (detector.action == SwipeDetector.Action.RL) View.VISIBLE else View.INVISIBLE
                    group.visibility = visibility
                    return@setOnItemClickListener
                }
            }

            // Rows by other users, a tap without a swipe, or any row when nobody is signed in open
            // the detail screen.
            goToDetails(pList[position])
        }


        loadEventList()
    }

    private fun goToDetails(reading: ReadingV2) {
        val intent = parent.intent
        intent.putExtra("p_read_id", reading.reading.id)
        intent.putExtra("p_read_type", reading.reading.readingTypeId)

        // For example, type "1" opens "saint" and type "2" opens "evangelio".
        val tag = if (reading.reading.readingTypeId == "2") "evangelio" else "saint"
        (parent as ActividadBaseTabsAmen).launchFragment(tag)
    }

    private fun loadEventList() {
        // Paging state is reset and pList is emptied and redrawn before page 0 is requested, so
        // rows from an earlier load are not shown.
        reset()
        pList.clear()
        adapter.notifyDataSetChanged()
        footer.visibility = View.GONE
        loadNextPage()
    }

    override fun loadNextPage() {
        onStartLoading()

        // Only the first page gets a blocking dialog; for later pages pd is set to null.
        pd = if (page == 0) CustomActivity.showProgressDia(-1) else null
        pd?.show()

        muser = InstanciaDatosModelo.getMobileUser(parent)

        // Anonymous users send an empty id and the device language in lower case (for example
        // "es"). Signed-in users send their id and a null language.
        val id = if (muser == null) "" else muser!!.getId()
        val lang = if (muser == null) Locale.getDefault().language.lowercase(Locale.getDefault()) else null

        // In search mode a null response shows "not found" and returns to the plain "readings"
        // list, while a network error only shows a dialog.
        if (criteria != null) {
            ApiClient().searchReadings(
                readingType, criteria!!, id, lang, page, Const.PAGE_SIZE_20,
                {
                    pd?.dismiss()
                    if (it != null) {
                        handleResponse(it)
                    } else {
                        Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
                        (parent as ActividadBaseTabsAmen).launchFragment("readings")
                    }
                },
                {
                    pd?.dismiss()
                    Utils.showDialog(parent, resources.getString(R.string.err_unexpect), false)
                }
            )
        } else {
            // The result of this call arrives later through viewState, not as a return value.
            viewModel.getAllReadings(readingType, date, id, lang, page, Const.PAGE_SIZE_20)
        }
    }

    private fun handleAllReadingsResponse(readings: ArrayList<ReadingV2>?) {
        // Dialogs appear only for the first page; a later page that is null or empty just ends
        // paging with a count of 0.
        if (page == 0 && readings == null) Utils.showDialog(parent, StaticData.getErrorMessage(), false)
        else if (page == 0 && readings?.size == 0) Utils.showDialog(parent, R.string.info_not_found, false)

        if (readings != null && readings.size != 0) {
            pList.addAll(readings)

            // If no adapter is set yet, the list is initialised here before rows are drawn.
            if (adapter == null) {
                val listReading = view?.findViewById<ListView>(R.id.listLecturas)
                initPagingList(listReading!!, ProgramAdapter())
                footer.visibility = View.GONE
            }

            adapter.notifyDataSetChanged()
            onFinishLoading(readings.size, Const.PAGE_SIZE_20)
        } else {
            onFinishLoading(0, Const.PAGE_SIZE_20)
        }
    }

    /**
     * Only a successful, non-empty response appends rows. Any other outcome shows the server's
     * message, or "not found" when the message is missing, ends paging, and in search mode
     * relaunches the plain list.
     */
    private fun handleResponse(response: BaseResponse<ArrayList<ReadingV2>>?) {
        if (page == 0 && response == null) Utils.showDialog(parent, StaticData.getErrorMessage(), false)

        var error = false

        if (response != null && response.response.success == true) {
            val readings = response.response.data as ArrayList<ReadingV2>

            if (readings.size != 0) {
                pList.addAll(readings)
                adapter.notifyDataSetChanged()
                onFinishLoading(readings.size, Const.PAGE_SIZE_20)
            } else {
                error = true
            }
        } else {
            error = true
        }

        if (error) {
            val defaultMsg = resources.getString(R.string.info_not_found)
            val msg = response?.response?.message
            // An empty message string is treated like a missing one.
            val msgInfo = if (msg != null && msg != "") msg else defaultMsg

            Utils.showDialog(parent, msgInfo, false)

            onFinishLoading(0, Const.PAGE_SIZE_20)

            if (criteria != null) {
                (parent as ActividadBaseTabsAmen).launchFragment("readings")
            }
        }
    }

    override fun onDestroyView() {
        loader?.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The user is refreshed on every resume, so a sign-in made elsewhere takes effect, and the
        // whole list is reloaded from page 0.
        muser = InstanciaDatosModelo.getMobileUser(parent)
        setProgramList(view)
    }

    /**
     * Items are inflated in the order search, calendar, add, which is the order
     * onCreateOptionsMenu relies on for indexes 0, 1 and 2.
     */
    private fun createMenuOptions() {
        if (inflater != null) {
            inflater?.inflate(R.menu.menu_search_items, menu)
            inflater?.inflate(R.menu.menu_calendar, menu)
            inflater?.inflate(R.menu.menu_add_item, menu)

            if (menu != null) {
                super.onCreateOptionsMenu(menu!!, inflater!!)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        this.inflater = inflater
        // Search results and anonymous users get no menu items at all.
        if (criteria != null) return

        if (muser == null) return

        createMenuOptions()

        if (criteria != null) return

        // The items stay clickable without access; only their icons switch to locked versions, and
        // onOptionsItemSelected sends those taps to the donation screen.
        if (muser != null && isDigitalApostle) {
            menu.getItem(0)?.setIcon(R.mipmap.icon_search)
            menu.getItem(1)?.setIcon(R.mipmap.icon_calendar)
            menu.getItem(2)?.setIcon(R.mipmap.icon_add)
        } else {
            menu.getItem(0)?.setIcon(R.mipmap.icon_search_locked)
            menu.getItem(1)?.setIcon(R.mipmap.icon_calendar_locked)
            menu.getItem(2)?.setIcon(R.mipmap.icon_add_locked)
        }
    }

    /**
     * Dereferences muser with !!, so callers first check that muser is non-null. Access is granted
     * by the religious flag or by a subscription id above 0.
     */
    private val isDigitalApostle: Boolean
        get() = muser!!.isReligious || InstanciaDatosModelo.getSubscriptionId(parent) > 0

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_menu_add -> {
                if (muser == null) {
                    Utils.showPopupNonLogged(parent)
                } else if (isDigitalApostle) {
                    parent.intent.putExtra("rd_action", "rd_add")
                    parent.intent.putExtra("rd_type", readingType)
                    // rd_msg is cleared so the edit screen receives no earlier reading with this
                    // add action.
                    parent.intent.removeExtra("rd_msg")
                    (parent as ActividadBaseTabsAmen).launchFragment("readings_edit")
                } else {
                    goToDonation()
                }
                return true
            }

            // Unlike the add branch, this branch and the search branch fall through to the
            // superclass result.
            R.id.item_menu_calendar ->
                if (muser == null) {
                    Utils.showPopupNonLogged(parent)
                } else if (isDigitalApostle) {
                    if (datePicker == null) {
                        datePicker = onCreateDialog()
                    }
                    datePicker?.show()
                } else {
                    goToDonation()
                }

            R.id.item_menu_search -> if (muser == null) {
                Utils.showPopupNonLogged(parent)
            } else if (isDigitalApostle) {
                // The text field is handed to the dialog, and its content is read only when the
                // search button is pressed.
                val txt = EditText(parent)
                txt.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                Utils.showDialog(
                    parent, resources.getString(R.string.type_criteria_to_search),
                    resources.getString(R.string.search),
                    { _, _ ->
                        Utils.hideKeyboard(parent, txt)
                        searchReadings(txt.text.toString())
                    }, txt, true
                )
            } else {
                goToDonation()
            }
        }

        return super.onOptionsItemSelected(item)

    }

    private fun goToDonation() {
        parent.intent.putExtra("p_ret", "readings")
        (parent as ActividadBaseTabsAmen).launchFragment("user_donate")
    }

    private fun searchReadings(txt: String) {
        // Criteria of at least 3 characters are stored and relaunch the list in search mode; for
        // example, "ab" only shows a toast, while "abc" starts a search.
        if (txt.length > 2) {
            InstanciaDatosModelo.setTempTxtCriteriaReading(parent, txt)
            parent.intent.putExtra(PARAM_CRITERIA, txt)
            (parent as ActividadBaseTabsAmen).launchFragment("readings")
        } else Utils.showToastLong(parent, resources.getString(R.string.type_min_3_chars))
    }


    /**
     * On Loading a dialog is created only when none exists; if one already exists it is dismissed
     * instead.
     */
    private fun handleStateChange(state: ViewState) {
        when(state) {
            is ViewState.Loading -> {
                if (pd == null)
                    pd = CustomActivity.showProgressDia(-1)
                else
                    pd?.dismiss()
            }
            is ViewState.FinishLoading -> pd?.dismiss()
            is ViewState.NoData -> Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
            is ViewState.HasDataList<*> -> {
                // The generic data list is cast without a check to readings.
                val readings = state.dataList as ArrayList<ReadingV2>
                handleAllReadingsResponse(readings)
            }
            else -> {}
        }
    }

    /**
     * Picking a day stores it in calDate and then relaunches the list for that date.
     */
    val calendarDate = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        calDate.set(Calendar.YEAR, year)
        calDate.set(Calendar.MONTH, month)
        calDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        updateLabelDate()
    }

    /**
     * Selectable dates run from 365 days before today to 30 days after it, counted from the moment
     * the dialog is built.
     */
    private fun onCreateDialog(): DatePickerDialog {
        val dpd = DatePickerDialog(
            activity!!,
            calendarDate,
            calDate[Calendar.YEAR],
            calDate[Calendar.MONTH],
            calDate[Calendar.DAY_OF_MONTH]
        )

        // set a min date
        val minDate = Calendar.getInstance()
        minDate.add(Calendar.DAY_OF_MONTH, -MIN_DAYS)
        dpd.datePicker.minDate = minDate.timeInMillis
        // set a max date
        val maxDate = Calendar.getInstance()
        maxDate.add(Calendar.DAY_OF_MONTH, MAX_DAYS)
        dpd.datePicker.maxDate = maxDate.timeInMillis

        return dpd
    }

    private fun updateLabelDate() {
        // Locale.US keeps the yyyy-MM-dd digits in Western form whatever the device locale is.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // The relaunched list reads these two extras as its date and type.
        parent.intent.putExtra(PARAM_FECHA, sdf.format(calDate.time))
        parent.intent.putExtra("p_read_type", readingType)

        (parent as ActividadBaseTabsAmen).launchFragment("readings")
    }

    inner class ProgramAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return pList.size
        }

        override fun getItem(position: Int): ReadingV2 {
            return pList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
            var v = convertView
            // A recycled row is reset for the reading it now shows: its icon, its title and its
            // hidden action buttons.
            if (v == null) v = getLayoutInflater(null).inflate(R.layout.reading_item, null)
            val element = getItem(position)

            val imgItem = v?.findViewById<ImageView>(R.id.img_readingItem) as ImageView

            // Type "1" gets the saint icon; every other type gets the daily-reading icon.
            if (element.reading.readingTypeId == "1") {
                imgItem.setImageResource(R.mipmap.icon_santodeldia)
            } else {
                imgItem.setImageResource(R.mipmap.icon_lecturadeldia)
            }
            v.findViewById<View>(R.id.group_reading_item).visibility = View.INVISIBLE

            val lblTitulo = v?.findViewById<TextView>(R.id.lblTitulo_readingItem) as TextView
            // A title that is null, empty or the literal text "null" hides the label.
            if (element.reading.titulo.isNotNullOrEmptyOrNullString()) {
                lblTitulo.text = element.reading.titulo
                lblTitulo.visibility = View.VISIBLE
            } else {
                lblTitulo.visibility = View.GONE
            }
            val imgDelete = v!!.findViewById<ImageView>(R.id.btnDelete_readingItem)
            val imgEdit = v.findViewById<ImageView>(R.id.btnEdit_readingItem)

            val id = element.reading.id
            val clickDelEdit = View.OnClickListener { clicked ->
                var msg: String
                // One listener serves both buttons, and reference identity decides which one was
                // pressed.
                if (clicked === imgDelete) {
                    if (pd == null) pd = CustomActivity.showProgressDia(-1)
                    else pd?.show()

                    ApiClient().deleteReading(
                        muser?.getId() ?: "",
                        id,
                        successCallback = {
                            pd?.dismiss()
                            if (it != null) {
                                msg = if (it.response.success == true) {
                                    // The row at the captured position is removed at once, but
                                    // setProgramList then clears pList and reloads it from the
                                    // server.
                                    pList.removeAt(position)
                                    adapter.notifyDataSetChanged()
                                    getString(R.string.info_deleted)
                                } else getString(R.string.info_non_deleted)

                                // A non-empty server message replaces the default toast text.
                                if (it.response.message.isNotNullOrEmpty()) msg = it.response.message!!

                                setProgramList(view)
                                footer.visibility = View.GONE
                                onFinishLoading(pList.size, Const.PAGE_SIZE_20)
                                Utils.showToastLong(parent, msg)
                            }
                        },
                        errorCallback = {
                            pd?.dismiss()
                            Utils.showToastLong(parent, getString(R.string.info_non_deleted))
                            it.printStackTrace()
                        }
                    )

                } else if (clicked === imgEdit) {
                    parent.intent.putExtra("rd_action", "rd_edit")
                    parent.intent.putExtra("rd_type", readingType)
                    // The edit screen receives the reading itself under rd_msg, while the add
                    // action removes that extra.
                    parent.intent.putExtra("rd_msg", element.reading)
                    (parent as ActividadBaseTabsAmen).launchFragment("readings_edit")
                }
            }

            imgDelete.setOnClickListener(clickDelEdit)
            imgEdit.setOnClickListener(clickDelEdit)

            val imgPlay = v.findViewById<ImageView>(R.id.btnReadingPlay)
            imgPlay.tag = "s"

            // Html.fromHtml turns the description into styled text, and joining it to the String
            // keeps only its plain characters for the audio player.
            val text = element.reading.titulo + "\n" + Html.fromHtml(element.reading.descripcion)

            imgPlay.setOnClickListener { AudioPlayerSheetFragment(text, element.reading.id).show(parent.supportFragmentManager, "AudioPlayerSheetFragment") }

            System.gc()
            return v
        }
    }

    companion object {
        /**
         * These are the extra keys for the list date and the search criteria, read back in
         * onCreateView.
         */
        const val PARAM_FECHA = "rd_list_date"

        /**
         * This is the number of days after today that the date picker allows, and MIN_DAYS below
         * is the number of days before today.
         */
        const val MAX_DAYS = 30
        const val MIN_DAYS = 365
        const val PARAM_CRITERIA = "rd_list_crit"
    }
}
