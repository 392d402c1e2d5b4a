/*
 * A settings screen that shows the app version, a sign-in or sign-out entry, profile, share and
 * donation entries, and links to outside pages, picking what appears from the stored mobile user
 * and the locale. onCreateView inflates the layout, subscribes handleStateChange to the view
 * model's state, and then calls showDetails, which binds one shared click listener to the views.
 * Signing out a user with status "A" or "V" goes through the view model, and the states it emits
 * come back to handleStateChange. That method shows the progress dialog, a toast, or the
 * closed-session dialog, which reloads the "config" fragment.
 */
package com.torronex.amenapp.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.LoginActivity
import com.torronex.amenapp.R
import com.torronex.amenapp.common.states.ViewState
import com.torronex.amenapp.custom.CustomActivity
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.models.MobileUser
import com.torronex.amenapp.utils.Utils
import com.torronex.amenapp.viewmodels.ProfileViewModel
import java.util.Locale

/**
 * The view model comes in through the constructor and serves both to start the sign-out request
 * and to observe its progress.
 */
class ConfigFragment(val profileViewModel: ProfileViewModel) : CustomFragment() {

    /**
     * Null until the first Loading state, and kept so that a later state can dismiss the same
     * dialog.
     */
    private var pd: ProgressDialog? = null
    /**
     * Assigned in onCreateView before anything reads it. Because it is lateinit, reading it
     * earlier throws.
     */
    lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.config, null)
        // Observing with the view as owner drops the observer when this view is destroyed, so a new
        // view does not add a second one.
        profileViewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            handleStateChange(
                viewState
            )
        }
        // Runs after inflation because it looks up every view inside rootView.
        showDetails(rootView)

        return rootView
    }

    /**
     * Any state type other than these four is ignored.
     */
    private fun handleStateChange(viewState: ViewState) {
        if (viewState is ViewState.FinishLoading) {
            pd?.dismiss()
        } else if (viewState is ViewState.Loading) {
            // A dialog left from an earlier loading is dismissed and replaced by a new one.
            pd?.dismiss()
            pd = CustomActivity.showProgressDia(-1)
        } else if (viewState is ViewState.NoData) {
            // Uses the sessionnotclosed text when the state carries no message.
            val msg = viewState.message?: resources.getString(R.string.sessionnotclosed)
            Utils.showToastLong(parent, msg)
        } else if (viewState is ViewState.HasSingleData<*>) {
            if (rootView != null) {
                // After sign-out, the donation block is hidden and the label goes back to the
                // profile text.
                handleDonationUi(rootView, getString(R.string.profile), View.GONE)
            }
            // Stored data is cleared before the dialog, so the "config" screen reloaded by OK
            // reads the stored user as it is after the reset.
            InstanciaDatosModelo.resetearDatosSerializados(parent)
            AlertDialog.Builder(parent)
                .setMessage(R.string.closedsession)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    (parent as ActividadBaseTabsAmen).launchFragment("config")
                }.create().show()
        }
    }

    /**
     * The stored user is read once here and captured by the listener, so taps act on the user as
     * of this call until the view is rebuilt.
     */
    fun showDetails(v: View) {
        val version = v.findViewById<TextView>(R.id.textview_app_version_config)
        version.text = "${getString(R.string.app_version_date)} - PROD"

        val mobileUser: MobileUser? = InstanciaDatosModelo.getMobileUser(parent as Activity)
        val tvChangesesion = v.findViewById<TextView>(R.id.tvChangesesion)
        // Shows the sign-in text when no user is stored, otherwise the close-session text.
        tvChangesesion.text = getString(if (mobileUser == null) R.string.iniciarsession else R.string.close_sesion)

        // Each entry has an icon and a text view, and both ids lead to the same branch.
        val listener = View.OnClickListener { clicked: View ->
            when (clicked.id) {
                // If no app can open the link, the exception is caught and the tap does nothing.
                R.id.iView_masses_config, R.id.tView_masses_config -> try {
                    // The Spanish page is used whenever hasLocaleEs is true, otherwise the English
                    // one.
                    val url = if (hasLocaleEs(mobileUser)) "https://academy.example/p/ofrecer-misas" else "https://academy.example/p/offer-mass"
                    val onOffersMassesIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(onOffersMassesIntent)

                } catch (ex: ActivityNotFoundException) { }
                R.id.iView_profile_config, R.id.textView_profile_config -> {
                    // Only a stored user can open the profile. Without one, a not-logged-in popup
                    // is shown instead.
                    if (mobileUser != null) (parent as ActividadBaseTabsAmen).launchFragment("user_perfil") else Utils.showPopupNonLogged(parent)
                }
                R.id.iView_school_config, R.id.tView_school_config -> try {
                    val onSchoolIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://academy.example/"))
                    startActivity(onSchoolIntent)
                } catch (ex: ActivityNotFoundException) { }
                R.id.iView_congress_config, R.id.tView_congress_config -> try {
                    val onCongressIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gathering.example"))
                    startActivity(onCongressIntent)
                } catch (ex: ActivityNotFoundException) { }
                // This branch is reachable only once handleDonationUi has attached the listener to
                // these views.
                R.id.iView_digital_apostol_config, R.id.tView_digital_apostol_config -> (parent as ActividadBaseTabsAmen).launchFragment("user_donate")
                // The shared text is the shareinfo string, a blank line and the store link. Any
                // exception from building or launching the chooser is caught.
                R.id.tView_shareapp_config, R.id.iView_shareapp_config -> try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    val shareMessage = ("${this.parent.getString(R.string.shareinfo)}\n\n"+
                          "https://play.google.com/store/apps/details?id=com.torronex.amenapp\n")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.chooseone)))
                } catch (e: Exception) { }

                // With no stored user, LoginActivity is started for a result with request code 10.
                // With a user, status decides the path: "A" or "V" goes to the view model, while
                // "X" or null is reset locally.
                R.id.iView_changesession_config, R.id.tvChangesesion -> if (mobileUser != null) {

                    // Users with status "A" or "V" are signed out through the view model; others are reset locally
                    if (mobileUser.status == null || !((mobileUser.status == "A") || (mobileUser.status == "V"))) {
                        InstanciaDatosModelo.resetearDatosSerializados(parent)
                        AlertDialog.Builder(parent)
                            .setMessage(R.string.closedsession)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok) { dialog, _ ->
                                dialog.dismiss()
                                (parent as ActividadBaseTabsAmen).launchFragment("config")
                            }.create().show()
                    } else {
                        // Only the eleventh argument is set, to "-", and all others are null. The
                        // outcome arrives through viewState in handleStateChange.
                        profileViewModel.editMobileUserInfo(
                            mobileUser.id, null, null, null, null, null, null,
                            null, null, null, "-", null, null, null, null,
                            null, null, null, null, null)
                    }
                } else startActivityForResult(Intent(activity, LoginActivity::class.java), 10)
            }
        }

        v.findViewById<View>(R.id.iView_profile_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.textView_profile_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.iView_shareapp_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.tView_shareapp_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.iView_changesession_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.tvChangesesion).setOnClickListener(listener)

        // The courses group is shown and wired only for Spanish. Otherwise it is hidden and gets
        // no listener.
        if (hasLocaleEs(mobileUser)) {
            v.findViewById<View>(R.id.group_courses).visibility = View.VISIBLE
            v.findViewById<View>(R.id.tView_school_config).setOnClickListener(listener)
            v.findViewById<View>(R.id.iView_school_config).setOnClickListener(listener)
        } else {
            v.findViewById<View>(R.id.group_courses).visibility = View.GONE
        }


        v.findViewById<View>(R.id.tView_masses_config).setOnClickListener(listener)
        v.findViewById<View>(R.id.iView_masses_config).setOnClickListener(listener)

        // Unlike courses, the congress group has no else branch. For other locales its visibility
        // stays as the layout sets it, and no listener is attached.
        if (hasLocaleEs(mobileUser)) {
            v.findViewById<View>(R.id.group_congress).visibility = View.VISIBLE
            v.findViewById<View>(R.id.iView_congress_config).setOnClickListener(listener)
            v.findViewById<View>(R.id.tView_congress_config).setOnClickListener(listener)
        }

        // A parishioner with a subscription id above 0 gets the digital_apostle label and a hidden
        // block. A parishioner without one gets the profile label, a visible block and the
        // listener. Every other case gets the profile label and a hidden block.
        if (mobileUser != null) {
            if (mobileUser.isParishioner) {
                if (InstanciaDatosModelo.getSubscriptionId(activity) > 0) {
                    handleDonationUi(v, getString(R.string.digital_apostle),View.GONE)
                }else{
                    handleDonationUi(v, getString(R.string.profile),View.VISIBLE, listener)
                }
            } else {
                handleDonationUi(v, getString(R.string.profile),View.GONE)
            }
        } else {
            handleDonationUi(v, getString(R.string.profile),View.GONE)
        }
    }

    /**
     * True if the user's locale or locale2 is "es", or if the device language is "es" even with no
     * user. For example, locale "en", locale2 null and device "es" gives true.
     */
    private fun hasLocaleEs(muser: MobileUser?): Boolean =  (muser != null && ((muser.locale == "es") || (muser.locale2 == "es"))) || (Locale.getDefault().language == "es")

    /**
     * Sets the profile label text and the donation container's visibility. Listeners are attached
     * only when onClick is given, so a call without one leaves any earlier listeners in place.
     */
    private fun handleDonationUi(v: View,textViewProfileConfig: String, containerVisibility: Int, onClick: View.OnClickListener? = null) {
        val textView = v.findViewById<TextView>(R.id.textView_profile_config)
        textView.text = textViewProfileConfig

        val llDonate = v.findViewById<View>(R.id.llDonate)
        llDonate.visibility = containerVisibility

        if (onClick != null){
            v.findViewById<View>(R.id.iView_digital_apostol_config).setOnClickListener(onClick)
            v.findViewById<View>(R.id.tView_digital_apostol_config).setOnClickListener(onClick)
        }

    }

}
