/*
 * Shows a donation form for the stored mobile user, prefills it from that user, and submits the
 * card, contact and identity data to a web helper on a background thread. onCreateView inflates
 * the layout and calls showDetails only when a user is stored, so without one the form stays empty
 * and the save button gets no listener. showDetails fills the document-type list that feeds the
 * spinner and that the click listener reads back by position. It then checks the fields in two
 * passes, shows a progress dialog while the request runs, and posts the result back to the UI
 * thread: success leads to the "config" fragment, failure shows an error dialog.
 */
package com.torronex.amenapp.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.Item
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.utils.isNotNullOrEmpty
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.web.WebAccess
import com.torronex.amenapp.web.WebHelper

class DonateFragment: CustomFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent, so the layout params of the layout's root element are not
        // applied from the container.
        val v = inflater.inflate(R.layout.donate, null)
        // A null user skips showDetails entirely, leaving the fields blank and the button without
        // a click listener.
        val muser = InstanciaDatosModelo.getMobileUser(parent)
        if(muser != null) {
            showDetails(v, muser)
        }
        return v
    }

    private fun showDetails(v: View, muser: MobileUser) {
        val spinner = v.findViewById<Spinner>(R.id.spinner_doctype)
        // Filled further down, after the listener is built but before any click can happen; the
        // listener indexes it by spinner position, so its order must match the order of labels
        // added to the adapter.
        val arrItems = ArrayList<Item>()
        val clickListener = View.OnClickListener { clicked ->
            when (clicked.id) {
                R.id.button_save_donate -> {
                    Utils.hideKeyboard(activity)
                    val strCardName = v.findViewById<EditText>(R.id.edittext_cardname).text.toString()
                    val strCardAddress = v.findViewById<EditText>(R.id.edittext_cardaddress).text.toString()
                    val strCardPhone = v.findViewById<EditText>(R.id.edittext_cardphone).text.toString()
                    val strCardEmail = v.findViewById<EditText>(R.id.edittext_cardemail).text.toString()
                    val strCardNumber = v.findViewById<EditText>(R.id.edittext_cardnumber).text.toString()
                    val strCardCvc = v.findViewById<EditText>(R.id.edittext_cardcvc).text.toString()
                    val strDocNumber = v.findViewById<EditText>(R.id.edittext_docnumber).text.toString()
                    val strCardYear = v.findViewById<EditText>(R.id.edittext_cardyear).text.toString()
                    // The item's id, not its shown label, is sent; for example position 1 gives
                    // the value paired with the passport label.
                    val strDocType = arrItems[spinner.selectedItemPosition].id
                    // The first pass checks only the contact fields; a blank value shows the
                    // fill-form toast and ends the click without a request.
                    if(!strCardName.isNotNullOrEmpty() || !strCardEmail.isNotNullOrEmpty()
                            || !strCardAddress.isNotNullOrEmpty() || !strCardPhone.isNotNullOrEmpty()){
                        Utils.showToastLong(parent, getString(R.string.fill_form))
                        return@OnClickListener
                    }
                    val spinnerMonth = v.findViewById<Spinner>(R.id.spinner_cardmonth)
                    // Month position 0 counts as not chosen, so only positions 1 and up pass; the
                    // second pass then requires the card number, year, CVC and document fields.
                    if(spinnerMonth.selectedItemPosition <= 0 || !strCardNumber.isNotNullOrEmpty()
                            || !strCardYear.isNotNullOrEmpty() || !strCardCvc.isNotNullOrEmpty()
                            || !strDocNumber.isNotNullOrEmpty() || !strDocType.isNotNullOrEmpty()){
                        Utils.showToastLong(parent, getString(R.string.fill_form))
                        return@OnClickListener
                    }
                    // The month is sent as the text of the selected spinner entry, not as its
                    // position.
                    val strMonth = spinnerMonth.selectedItem.toString()
                    // The dialog is shown before the thread starts and is dismissed on the UI
                    // thread in both outcome branches.
                    val progress = CustomActivity.showProgressDia(-1)
                    progress.show()
                    Thread{
                        // Runs off the main thread so the blocking web call does not freeze the
                        // UI; the local IP address is sent along with the form values.
                        val response = WebHelper.getInfoMuserDonation(muser.id, strCardName, strCardEmail, strCardNumber, strMonth, strCardYear, strCardCvc, strDocType, strDocNumber, Utils.getLocalIpAddress(), strCardAddress, strCardPhone)
                        // Dialogs and views may only be touched on the UI thread, so the whole
                        // outcome is handled inside this block.
                        parent.runOnUiThread {
                            progress.dismiss()
                            if (response != null && response.isSuccess) {
                                // A non-empty server message replaces the default success text.
                                var msg = resources.getString(R.string.donation_success)
                                if (response.message.isNotNullOrEmpty()) {
                                    msg = response.message
                                }
                                // Not cancelable, so the user must press OK, which closes the
                                // dialog and switches the host activity to the "config" fragment.
                                AlertDialog.Builder(parent).setMessage(msg)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok) { dialog, which ->
                                            dialog.dismiss()
                                            (parent as ActividadBaseTabsAmen).launchFragment("config")
                                            System.gc()
                                        }.create().show()
                            } else {
                                // A null response also takes this branch and keeps the default
                                // error text, because there is no server message to show.
                                var msg = resources.getString(R.string.donation_error)
                                if (response != null && response.message.isNotNullOrEmpty()) {
                                    msg = response.message
                                }
                                Utils.showDialog(parent, msg, false)
                            }
                        }
                    }.start()
                }
            }
        }
        // The safe call skips wiring when the layout has no such view.
        v.findViewById<View>(R.id.button_save_donate)?.setOnClickListener(clickListener)

        // The adapter holds only the labels; the matching values stay in arrItems for the listener
        // to send.
        val adapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Each Item pairs a value string with a label string; the adapter shows name and the
        // request sends id.
        arrItems.add(Item(getString(R.string.cc_value), getString(R.string.cc)))
        arrItems.add(Item(getString(R.string.passport_value), getString(R.string.passport)))
        arrItems.add(Item(getString(R.string.dni_value), getString(R.string.dni)))
        for (i in arrItems.indices) {
            adapter.add( arrItems[i].name)
        }
        spinner.adapter = adapter
        v.findViewById<EditText>(R.id.edittext_cardname).setText(muser.nombre)
        v.findViewById<EditText>(R.id.edittext_cardemail).setText(muser.email)
        // Name and email are always copied from the user, but the phone only when the user has
        // one, so any text already in that field is not cleared.
        if(muser.telefono.isNotNullOrEmpty()){
            v.findViewById<EditText>(R.id.edittext_cardphone).setText(muser.telefono)
        }
        // The description resource holds HTML markup, which Html.fromHtml turns into styled text.
        v.findViewById<TextView>(R.id.textview_info_donation).text = Html.fromHtml(getString(R.string.donate_html_description))

        // The image address is the donation image base plus the user's locale plus ".png"; for
        // locale "es" it ends in "es.png".
        val requestBuilder = Glide.with(this)
                .load(WebAccess.WS_DONATION_IMG + muser.locale + ".png")
                .centerCrop()
                .transform(CircleCrop())
                .fitCenter()
        // The image is loaded into the save button itself, so that view must be an ImageView in
        // the layout.
        requestBuilder.into(v.findViewById<ImageView>(R.id.button_save_donate))
    }
}
