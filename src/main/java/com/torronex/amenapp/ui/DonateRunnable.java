package com.torronex.amenapp.ui;

import android.app.ProgressDialog;

import com.torronex.amenapp.models.MobileUser;

/**
 * Carries the donation values, user, fragment and dialog so the DonateFragment lambda can run
 * later on another thread or handler.
 */
public final class DonateRunnable implements Runnable {
    public final MobileUser user;
    public final String value1;
    public final String value2;
    public final String value3;
    public final String value4;
    public final String value5;
    public final String value6;
    public final String value7;
    public final String value8;
    public final String value9;
    public final String value10;
    public final DonateFragment fragment;
    public final ProgressDialog dialog;

    public DonateRunnable(final MobileUser user, final String value1, final String value2, final String value3, final String value4, final String value5, final String value6, final String value7, final String value8, final String value9, final String value10
            , final DonateFragment fragment, final ProgressDialog dialog) {
        this.user = user;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /**
     * Forwards every captured field, in the same order, to the static DonateFragment method; the
     * argument order must match that method's signature.
     */
    @Override
    public final void run() {
        DonateFragment._lambda$PrN1NsfCamNp1051Ee0z_YkPzHw(this.user, this.value1, this.value2, this.value3, this.value4, this.value5, this.value6, this.value7, this.value8, this.value9, this.value10, this.fragment,
                this.dialog);
    }
}
