/*
 * Shows the "more" menu with an app-version label and four rows whose clicks this fragment handles
 * itself. Each row switches the host activity to a named fragment. Favorites opens only for a
 * stored mobile user; otherwise a not-logged-in popup is shown. Saint of the day first clears the
 * saved reading criterion and places extras on the host's intent before opening readings.
 */
package com.torronex.amenapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.R
import com.torronex.amenapp.custom.CustomFragment
import com.torronex.amenapp.models.InstanciaDatosModelo
import com.torronex.amenapp.utils.Utils

class MoreOptionsFragment : CustomFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.more, null)
        showDetails(v)
        return v
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.llFavoritos -> {
                // Favorites needs a stored mobile user; without one the not-logged-in popup is
                // shown and no fragment is launched.
                if (InstanciaDatosModelo.getMobileUser(parent) != null) {
                    (parent as ActividadBaseTabsAmen).launchFragment("favorites")
                } else {
                    Utils.showPopupNonLogged(parent)
                }
            }
            R.id.llSaintOfTheDay -> {
                // The criterion is cleared and the extras are set before launchFragment, so they
                // are already on the host intent when readings is created; "p_ret" records "more"
                // as the screen being left.
                InstanciaDatosModelo.setTempTxtCriteriaReading(parent, null)
                parent.intent.putExtra("p_read_type", "1")
                parent.intent.putExtra("p_ret", "more")
                (parent as ActividadBaseTabsAmen).launchFragment("readings")
            }
            R.id.llDailymessage -> {
                (parent as ActividadBaseTabsAmen).launchFragment("dailymsg")
            }
            R.id.llPrayers -> {
                (parent as ActividadBaseTabsAmen).launchFragment("prayertypes")
            }
        }
    }

    private fun showDetails(v: View) {
        var versionName = getString(R.string.app_version_date)
        // The label is the version-date resource followed by " - PROD".
        versionName += " - PROD"

        v.findViewById<TextView>(R.id.textview_app_version_more).text = versionName
        // Every row uses this fragment as its listener, so onClick tells them apart by view id.
        v.findViewById<View>(R.id.llFavoritos).setOnClickListener(this)
        v.findViewById<View>(R.id.llSaintOfTheDay).setOnClickListener(this)
        v.findViewById<View>(R.id.llPrayers).setOnClickListener(this)
        v.findViewById<View>(R.id.llDailymessage).setOnClickListener(this)
    }
}
