/*
 * Shows a form for writing a new reading or editing an existing one, and sends it to the server.
 * onCreateView reads the fragment arguments. It takes the form data from a passed InfoReading,
 * fetches it by id through ApiClient, or starts with a blank form. Every path then reaches
 * showDetails, which sets up the inputs only for the add and edit actions. The send button checks
 * the fields, asks for confirmation and calls createReading or updateReading. Both results go to
 * handleResponse or showError. Title and description drafts are kept in InstanciaDatosModelo when
 * a field loses focus and are restored for new readings of the same type.
 */
package com.torronex.amenapp.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.BaseResponse
import com.torronex.amenapp.models.InfoReading
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.models.ReadingV2
import com.torronex.amenapp.utils.Commons
import com.torronex.amenapp.utils.Log
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.utils.isItNullOrEmpty
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.web.ApiClient

class ReadingFormFragment : CustomFragment() {
    /**
     * A single progress dialog for sends, created on the first confirmed send and shown again on
     * later sends instead of being rebuilt.
     */
    var pd: ProgressDialog? = null
    private var action: String? = null
    private var backview: String? = null
    /**
     * A value of "1" picks the saint icon and the saint confirmation text. The value also decides
     * whether saved drafts are restored, and it is sent with new readings.
     */
    private var readingType: String = ""
    private var readingId: String = ""
    private var muser: MobileUser? = null
    /**
     * Filled from the PARAM_READING argument or from the fetch by id. showDetails uses it to
     * prefill the edit form, and updateReading uses its id.
     */
    var reading: InfoReading? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v: View = inflater.inflate(R.layout.reading_form, null)
        readingType = getArg().getSerializable(PARAM_READING_TYPE) as String
        muser = InstanciaDatosModelo.getMobileUser(parent)
        // With no arguments bundle, showDetails is never called, so the inflated layout is
        // returned with no listeners or prefilled text.
        val arg = this.arg
        if (arg != null) {
            if (arg.getSerializable("p_ret") != null) backview =
                arg.getSerializable("p_ret") as String
            if (arg.getSerializable(PARAM_ACTION) != null) {
                action = arg.getSerializable(PARAM_ACTION) as String
            }
            // A passed reading takes priority over an id. If neither is present, the form opens
            // blank.
            if (arg.getParcelable<InfoReading>(PARAM_READING) != null) {
                reading = arg.getParcelable<InfoReading>(PARAM_READING)
                showDetails(v)
            } else if (arg.getSerializable(PARAM_ID) != null) {
                readingId = arg.getSerializable(PARAM_ID) as String
                val progress = CustomActivity.showProgressDia(-1)
                val client = ApiClient()
                // A successful response fills the form with the fetched reading; otherwise the
                // not-found dialog follows whenever the response is non-null, a null response shows
                // nothing, and a failure shows the unexpected-error dialog.
                client.getReading(muser!!.id, readingId, null, { response: BaseResponse<ReadingV2>? ->
                    progress.dismiss()
                    // The response can arrive after the fragment is detached. Returning here skips
                    // resources and parent, which need an attached fragment.
                    if (!isAdded) return@getReading
                    if (response != null) {
                        if (response.response.success) reading = response.response.data.reading
                        // showDetails runs before the null check, so the form is wired even when
                        // the reading was not found and the dialog appears on top.
                        showDetails(v)
                        if (reading == null) {
                            Utils.showDialog(parent, resources.getString(R.string.info_not_found), false)
                        }
                    }
                }, { throwable: Throwable ->
                    progress.dismiss()
                    Utils.showDialog(parent, resources.getString(R.string.err_unexpect), false)
                })
            } else {
                showDetails(v)
            }
        }
        return v
    }

    fun showDetails(v: View) {
        // Any action other than add or edit, including none, leaves the view without listeners or
        // prefilled text.
        if (action != null && (action == ACTION_ADD || action == ACTION_EDIT)) {
            val imageType = v.findViewById<ImageView>(R.id.iv_readintgType_forrm)
            if (readingType == "1") {
                imageType.setImageResource(R.mipmap.icon_saint1)
            }
            if (v.findViewById<View?>(R.id.btnSend_reading) != null) {
                v.findViewById<View?>(R.id.btnSend_reading)
                    .setOnClickListener(View.OnClickListener { view: View? ->
                        if (view!!.getId() == R.id.btnSend_reading) {
                            val title: String =
                                v.findViewById<EditText>(R.id.etTitulo_reading).getText().toString()
                            val description: String =
                                v.findViewById<EditText>(R.id.etMessage_reading).getText().toString()
                            // Both fields must have text. For example, title "Hi" with an empty
                            // description shows the toast and sends nothing.
                            if (title.isNotNullOrEmpty() && description.isNotNullOrEmpty()){
                                // Clearing focus fires the focus listeners set further down, so
                                // the current text is saved as a draft before the request starts.
                                clearFocusAndHideKeyboard(v.findViewById<View>(R.id.etTitulo_reading))
                                clearFocusAndHideKeyboard(v.findViewById<View>(R.id.etMessage_reading))

                                val confirmationMessage: Int =
                                    if (readingType == "1") R.string.saint_alert_confirmation else R.string.reading_alert_confirmation
                                val builder =
                                    AlertDialog.Builder(parent)
                                builder.setMessage(confirmationMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        R.string.yes
                                    ) { dialog: DialogInterface, id: Int ->
                                        dialog.dismiss()
                                        if (pd == null) pd = CustomActivity.showProgressDia(-1)
                                        else pd!!.show()
                                        // Only add and edit reach this point, so every other case
                                        // here is an edit.
                                        if (action == ACTION_ADD) {
                                            val client = ApiClient()
                                            // A missing user sends an empty id. The date comes
                                            // from Commons.getToday(), and readingType goes with
                                            // it so the server can tell saints from readings.
                                            client.createReading(
                                                muser?.id ?: "", title, description, Commons.getToday(), readingType,null,
                                                { response: BaseResponse<Unit>? ->
                                                    Log.e("testuser", response)
                                                    pd?.dismiss()
                                                    handleResponse(response)
                                                }, { throwable: Throwable ->
                                                    Log.e("testuser", throwable)
                                                    pd?.dismiss()
                                                    showError(null)
                                                    throwable.printStackTrace()
                                                })
                                        } else {
                                            val client =
                                                ApiClient()
                                            // Without a loaded reading, the update is sent with an
                                            // empty reading id.
                                            client.updateReading(
                                                muser?.id ?: "",
                                                reading?.id ?: "",
                                                title, description,null,
                                                { response: BaseResponse<Unit>? ->
                                                    pd?.dismiss()
                                                    handleResponse(response)
                                                }, { throwable: Throwable ->
                                                    pd?.dismiss()
                                                    showError(null)
                                                    throwable.printStackTrace()
                                                }
                                            )
                                        }
                                    }
                                builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
                                builder.create()
                                builder.show()
                            } else {
                                Utils.showToastLong(parent, getString(R.string.type_txttosend_and_title))
                            }
                        }
                    })
            }
            // In edit mode, the loaded reading fills the fields, and drafts are not used.
            if (action == ACTION_EDIT) {
                v.findViewById<Button?>(R.id.btnSend_reading).setText(R.string.toupdate)
                if (reading != null) {
                    v.findViewById<TextView>(R.id.etTitulo_reading).setText(reading!!.titulo)
                    v.findViewById<TextView>(R.id.etMessage_reading).setText(reading!!.descripcion)
                }
            } else if (InstanciaDatosModelo.getTempTxtReadingType(parent) == readingType) {
                v.findViewById<EditText>(R.id.etTitulo_reading)
                    .setText(InstanciaDatosModelo.getTempTxtTitleReading(parent))
                v.findViewById<EditText>(R.id.etMessage_reading)
                    .setText(InstanciaDatosModelo.getTempTxtDescReading(parent))
            }
            v.findViewById<EditText>(R.id.etTitulo_reading)
                .setOnFocusChangeListener { field: View, hasFocus: Boolean ->
                    if (!hasFocus) {
                        InstanciaDatosModelo.setTempTxtTitleReading(
                            parent,
                            field.findViewById<EditText?>(R.id.etTitulo_reading).getText().toString(),
                            readingType
                        )
                    }
                }
            v.findViewById<EditText>(R.id.etMessage_reading)
                .setOnFocusChangeListener { field: View, hasFocus: Boolean ->
                    if (!hasFocus) {
                        InstanciaDatosModelo.setTempTxtDescReading(
                            parent,
                            field.findViewById<EditText?>(R.id.etMessage_reading).getText().toString()
                        )
                    }
                }
        }
    }

    /**
     * Removes focus from the view, which lets the draft listeners store its text, and then closes
     * the soft keyboard.
     */
    private fun clearFocusAndHideKeyboard(view: View) {
        view.clearFocus()
        Utils.hideKeyboard(parent, view)
    }

    /**
     * Shows the server's message on success, or a default success text when the message is null or
     * empty. Drafts are cleared only when the user taps OK. A failure, a null response or a
     * missing response body goes to showError with whatever message exists.
     */
    fun handleResponse(response: BaseResponse<Unit>?) {
        val message = response?.response?.message
        if (response?.response?.success == true) {
            val addMsg: String =
                if (message.isItNullOrEmpty()) resources.getString(R.string.success_sendinfo) else message!!
            Utils.showDialog(
                parent,
                addMsg,
                resources.getString(R.string.ok),
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    InstanciaDatosModelo.setTempTxtTitleReading(parent, "", "")
                    InstanciaDatosModelo.setTempTxtDescReading(parent, "")
                    (parent as ActividadBaseTabsAmen).launchFragment("readings")
                    System.gc()
                },null,false
            )
        } else {
            showError(message)
        }
    }

    /**
     * A null or empty message is replaced by the generic send-error text. Otherwise the server's
     * message is shown as it is.
     */
    fun showError(msg: String?) {
        Utils.showDialog(
            parent,
            if (!msg.isNotNullOrEmpty()) resources.getString(R.string.error_sendinfo) else msg,
            false
        )
    }

    /**
     * Argument keys and action values that callers put in the bundle read by onCreateView. Besides
     * these keys, "p_ret" is read directly.
     */
    companion object {
        const val PARAM_ACTION: String = "rd_action"
        const val PARAM_READING_TYPE: String = "rd_type"
        const val PARAM_READING: String = "rd_msg"
        const val PARAM_ID: String = "rd_id"
        const val ACTION_ADD: String = "rd_add"
        const val ACTION_EDIT: String = "rd_edit"
    }
}
