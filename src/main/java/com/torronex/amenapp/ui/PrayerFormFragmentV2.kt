/*
 * Shows a form for writing or editing a prayer and sends it to the server. onCreateView reads the
 * action, the prayer type id and either a whole prayer or only its id from the fragment arguments.
 * When only the id is given, the prayer is fetched on a background thread before showDetails fills
 * the form. The send button asks for confirmation, then calls ApiClient to create or update the
 * prayer. Results go through handleResponse, or through showError on failure, and the fields
 * prayerInfo, prayer_type_id and pd are shared across these steps.
 */
package com.torronex.amenapp.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.PrayerV2
import com.torronex.amenapp.models.toPrayerV2
import com.torronex.amenapp.utils.isItNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.web.ApiClient
import com.torronex.amenapp.web.WebHelper

class PrayerFormFragmentV2 : CustomFragment() {
    /**
     * Set from PARAM_ACTION. Only ACTION_ADD or ACTION_EDIT makes showDetails show the edit group
     * and attach the send handler; with any other value the form gets neither.
     */
    private var ACTION: String? = null
    private var muser: MobileUser? = null
    private var prayerInfo: PrayerV2? = null
    /**
     * Comes from the arguments or from the fetched prayer. createPrayer receives it through
     * toString, so a null here is sent as the text "null".
     */
    private var prayer_type_id: String? = null
    /**
     * Created on the first confirmed send and shown again on later sends, so each confirmation
     * reuses a single dialog.
     */
    var pd: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.prayer_form, null)
        muser = InstanciaDatosModelo.getMobileUser(parent)
        // The arguments are read with getSerializable, so callers must put these values as
        // Serializable strings.
        if (arg != null && arg!!.getSerializable(PARAM_ACTION) != null) {
            ACTION = arg!!.getSerializable(PARAM_ACTION) as String?
        }
        if (arg != null && arg!!.getSerializable(PARAM_PRAYER_TYPE_ID) != null) {
            prayer_type_id = arg!!.getSerializable(PARAM_PRAYER_TYPE_ID) as String?
        }
        // A parcelled prayer takes precedence over PARAM_ID, so no network fetch happens when both
        // are present.
        if (arg != null && arg!!.getParcelable<Parcelable>(PARAM_PRAYER) != null) {
            prayerInfo = arg!!.getParcelable<Parcelable>(PARAM_PRAYER) as PrayerV2?
            showDetails(view)
        } else if (arg != null && arg!!.getSerializable(PARAM_ID) != null) {
            // Only the id was passed: load the prayer in the background before showing it
            val progress = CustomActivity.showProgressDia(-1)
            // The detail request runs off the main thread. Anything that touches views or dialogs
            // is posted back through runOnUiThread.
            Thread {
                val prayer = WebHelper.getDetallesOracion(null, arg!!.getSerializable(PARAM_ID) as String?)
                // A failed conversion is swallowed and leaves prayerInfo null, which leads to the
                // not-found dialog below.
                try {
                    prayerInfo = prayer.toPrayerV2()
                } catch (e: Exception) {
                }

                parent.runOnUiThread {
                    progress.dismiss()
                    if (prayerInfo != null) {
                        prayer_type_id = prayerInfo?.prayer?.prayerTypeId
                        // The loaded type id is also written into the host activity's intent under
                        // "prayer_type_id".
                        parent.getIntent().putExtra("prayer_type_id", prayer_type_id)
                        showDetails(view)
                    } else {
                        Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
                    }
                }
            }.start()
        } else {
            showDetails(view)
        }
        return view
    }

    private fun showDetails(view: View) {

        // Both fields are cleared first and are refilled only in edit mode, so add mode always
        // starts blank.
        var et = view.findViewById<EditText>(R.id.etTitulo_Prayer)
        et.setText("")
        et = view.findViewById(R.id.etMessage_Prayer)
        et.setText("")
        if (ACTION == ACTION_ADD || ACTION == ACTION_EDIT) {

            view.findViewById<View>(R.id.gp_edit_prayer).setVisibility(View.VISIBLE)
            view.findViewById<View>(R.id.sv_prayer).setBackgroundResource(R.color.blue_amen)
            val iv = view.findViewById<ImageView>(R.id.iv_prayer_icon_form)
            iv.setColorFilter(context!!.getColor(R.color.white))

            if (ACTION == ACTION_EDIT) {
                view.findViewById<EditText>(R.id.etTitulo_Prayer).setText(prayerInfo?.prayer?.titulo)
                view.findViewById<EditText>(R.id.etMessage_Prayer).setText(prayerInfo?.prayer?.descripcion)
            }

            if (view.findViewById<View>(R.id.btnSend_Prayer) != null)
                view.findViewById<View>(R.id.btnSend_Prayer).setOnClickListener {
                    if (it.id == R.id.btnSend_Prayer) {
                        val title = view.findViewById<EditText>(R.id.etTitulo_Prayer).text.toString()
                        val msg = view.findViewById<EditText>(R.id.etMessage_Prayer).text.toString()
                        // Both the title and the message must be non-empty. If either is blank,
                        // only a toast is shown and nothing is sent.
                        if (msg.isNotNullOrEmpty() && title.isNotNullOrEmpty()) {
                            val builder = AlertDialog.Builder(parent)
                            builder.setMessage(R.string.remember_justonesent_prayer).setCancelable(false).setPositiveButton(R.string.send) { dialog, id ->
                                dialog.dismiss()
                                Utils.hideKeyboard(parent)

                                // pd is null only before the first send. After that, the same
                                // dialog is shown again rather than a new one being created.
                                if (pd == null) {
                                    pd = CustomActivity.showProgressDia(-1)
                                } else
                                    pd!!.show()
                                // Add mode needs muser to be non-null because of muser!!.id, and
                                // it sends prayer_type_id. Edit mode sends the stringified ids of
                                // the user and the prayer instead. In both modes the progress
                                // dialog is dismissed before the outcome is handled.
                                if (ACTION == ACTION_ADD) {
                                    ApiClient().createPrayer(muser!!.id, title,
                                        msg, prayer_type_id.toString(), null, successCallback = { body: BaseResponse<Unit>? ->
                                            pd?.dismiss()
                                            handleResponse(body)
                                        }, errorCallback = { e: Throwable ->
                                            pd?.dismiss()
                                            showError(null)
                                            e.printStackTrace()
                                        })
                                } else {
                                    ApiClient().updatePrayer(
                                        muser?.id.toString(),
                                        prayerInfo?.prayer?.id.toString(),
                                        title, msg, null, successCallback = { body: BaseResponse<Unit>? ->
                                        pd!!.dismiss()
                                        handleResponse(body)
                                    },  errorCallback = { e: Throwable ->
                                        pd?.dismiss()
                                        showError(null)
                                        e.printStackTrace()
                                    })
                                }
                            }
                            // Choosing edit only closes the confirmation, leaving the typed text
                            // in place for further changes.
                            builder.setNegativeButton(R.string.edit) { dialog, id ->
                                dialog.dismiss()
                            }
                            builder.create()
                            builder.show()
                        } else {
                            Utils.showToastLong(parent, getString(R.string.type_txttosend_and_title))
                        }
                    }
                }
        }
        // The options menu is enabled for every action, including read-only display.
        super.setHasOptionsMenu(true)
    }

    /**
     * Success requires a non-null response object whose success flag is true. Otherwise showError
     * may display the server's message. The OK button casts parent to ActividadBaseTabsAmen to
     * open the "prayers" fragment, so this path assumes that host activity.
     */
    fun handleResponse(res: BaseResponse<*>?) {
        if (res != null && res.response != null && res.response!!.success) {
            ActividadBaseTabsAmen.validarParse()


            var msg = res.response!!.message
            // An empty server message falls back to the generic success text.
            if (msg.isItNullOrEmpty()) {
                msg = resources.getString(R.string.success_sendinfo)
            }

            Utils.showDialog(
                parent,
                msg,
                resources.getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    (parent as ActividadBaseTabsAmen).launchFragment("prayers")
                },
                null,
                false)
        } else {
            showError(res)
        }

    }

    /**
     * Starts from the generic error text and replaces it only when the response carries a
     * non-empty message. The network error callbacks pass null, so they always show the generic
     * text.
     */
    fun showError(res: BaseResponse<*>?) {
        var msg = resources.getString(R.string.error_sendinfo)
        if (res != null && res.response?.message.isNotNullOrEmpty()) {
            msg = res.response!!.message
        }
        Utils.showDialog(parent, msg, false)
    }

    /**
     * These lifecycle and click overrides only delegate to the superclass.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {
        super.onClick(v)
    }

    /**
     * Argument keys read in onCreateView. ACTION_ADD and ACTION_EDIT are the two values
     * PARAM_ACTION can hold that enable editing.
     */
    companion object {


        const val PARAM_ACTION = "pr_action"
        const val PARAM_PRAYER = "pr_obj_edit"
        const val PARAM_PRAYER_TYPE_ID = "pr_type_id"
        const val PARAM_ID = "pr_id"
        const val ACTION_ADD = "pr_add"
        const val ACTION_EDIT = "pr_edit"
    }

}
