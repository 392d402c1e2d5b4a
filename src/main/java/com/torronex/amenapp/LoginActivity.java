/*
 * Handles sign-in, password recovery and the link to registration on the login screen. onCreate
 * wires the three clickable views and puts a centered title in the action bar, and onClick then
 * dispatches by view id. Login and recovery each show a spinner and call WebHelper on a new
 * background thread. They then use runOnUiThread to dismiss the spinner and act on the Response. A
 * successful login stores the user and favorites through InstanciaDatosModelo before opening
 * ActividadBaseTabsAmen, and a registration that returns RESULT_OK opens the same screen.
 */
package com.torronex.amenapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torronex.amenapp.models.FavoriteList;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.TouchEffect;
import com.torronex.amenapp.utils.Utils;
import com.torronex.amenapp.web.WebHelper;

import java.util.ArrayList;
import java.util.Locale;

public class LoginActivity extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener {
	public static final TouchEffect TOUCH = new TouchEffect();
	/**
	 * Built on the first forgotten-password tap and reused after that, together with etSendEmail.
	 * onClick(DialogInterface,int) compares against it to recognise its positive button.
	 */
	private AlertDialog dialogRecordarPwd;
	private EditText etSendEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		StaticData.init(this);
		setTouchNClick(R.id.btnLogin);
		setTouchNClick(R.id.txtOlvidopwd);
		setTouchNClick(R.id.txtNonSignup);

		getActionBar().setDisplayShowCustomEnabled(true);

		TextView tv = new TextView(this);
		tv.setText(getString(R.string.login));
		tv.setTextSize(18f);
		tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(getResources().getColor(R.color.white));
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(tv);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.actionbar_bg));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any child activity that finishes with RESULT_OK
		// leads to the tabs screen, not just the registration started with request code 10.
		switch (resultCode) {
		case RESULT_OK:
			startActivity(new Intent(this, ActividadBaseTabsAmen.class));
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			final String email = ((EditText) findViewById(R.id.etEmail_login))
					.getText().toString();
			final String pwd = ((EditText) findViewById(R.id.etPwd_login)).getText().toString();
			
			// Whitespace-only input passes this check, because the values are trimmed only when
			// they are passed to loginUsuario.
			if (email != null && !email.equals("") && pwd != null && !pwd.equals("")) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.etEmail_login).getWindowToken(), 0);
				imm.hideSoftInputFromWindow(findViewById(R.id.etPwd_login).getWindowToken(), 0);
				((EditText) findViewById(R.id.etPwd_login)).setText("");
				findViewById(R.id.etEmail_login).clearFocus();
				findViewById(R.id.etPwd_login).clearFocus();
				
				final ProgressDialog dialog = new ProgressDialog(this, R.style.MyTheme);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
				
				// The network call runs off the main thread, and the Response is handled back on
				// the UI thread, where dialogs and views may be touched.
				new Thread(()-> {
					final Response response = WebHelper.loginUsuario(email.trim(), pwd.trim(), Locale.getDefault().getLanguage());
					runOnUiThread(()-> {
						dialog.dismiss();
						if (response != null) {
							if(response.isSuccess() && response.getData() != null) {
								// This runs before the new user and favorites are saved, so
								// whatever it resets cannot wipe them.
								InstanciaDatosModelo.resetearDatosSerializados(this);
								// data is read as an Object array: index 0 holds the MobileUser
								// and index 1 holds an optional list of strings. A shorter array
								// or a null first element is handled, while a different element
								// type throws ClassCastException.
								Object []  data = (Object [])response.getData();
								MobileUser user = data != null && data.length>0 ? (MobileUser) data[0] : null;
								if(user != null) {
									InstanciaDatosModelo.setMobileUser(user, this);
									ArrayList<String> favs = data != null && data.length>1 ? (ArrayList<String>) data[1] : null;
									// When favs is present it replaces the stored list. Without
									// it, an existing stored list is kept, and an empty one is
									// created only if none is stored.
									if(favs != null) {
										FavoriteList favoriteList = new FavoriteList();
										favoriteList.setFavorites(favs);
										InstanciaDatosModelo.setFavorites(favoriteList, this);
									} else if(InstanciaDatosModelo.getFavorites(this) == null) {
										FavoriteList favoriteList = new FavoriteList();
										InstanciaDatosModelo.setFavorites(favoriteList, this);
									}

									finish();
									final Intent intent = new Intent(this, ActividadBaseTabsAmen.class);
									intent.putExtra("accion", "chat_list");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} else {
									Utils.showDialog(this, getString(R.string.loginerror_tryagain), false);
								}
							} else {
								// A non-empty server message takes precedence over the generic
								// retry text.
								String msg = response.getMessage() == null || response.getMessage().equals("") ? getString(R.string.loginerror_tryagain) : response.getMessage();
								Utils.showDialog(this, msg, false);
							}
						} else {
							// A null Response shows the generic message and writes the typed email
							// back into its field, which was cleared of focus earlier.
							Utils.showDialog(this, getString(R.string.loginerror_tryagain), false);
							((EditText) findViewById(R.id.etEmail_login)).setText(email);
						}
					});
				}).start();
			} else {				
				Utils.showToastLong(this, getString(R.string.type_email_pwd));
			}
			break;
			
		case R.id.txtOlvidopwd:
			// The builder passes this activity as the positive listener, so OK is handled by
			// onClick(DialogInterface,int), while Cancel only dismisses.
			if(dialogRecordarPwd == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.type_email)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, this);
				builder.setNegativeButton(R.string.cancel, (cancelDialog, which)-> {cancelDialog.dismiss();});
				dialogRecordarPwd = builder.create();
				etSendEmail = new EditText(this);
				etSendEmail.setHint(R.string.email);
				etSendEmail.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			}
			dialogRecordarPwd.setView(etSendEmail);
			dialogRecordarPwd.show();
			break;
			
		case R.id.txtNonSignup:
			startActivityForResult(new Intent(this, RegistroActivity.class), 10);
			break;
		default:
			break;
		}
	}

	/* For BACK button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and then calls System.exit(0), which ends the whole process
		// instead of returning to a previous activity. Returning true marks the key as handled.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			System.exit(0);
    		return true;
    	}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers this activity as the click listener and adds the shared TOUCH listener. Ids not
	 * found in the layout are skipped, and in that case null is returned.
	 */
	public View setTouchNClick(final int id) {
		final View v = setClick(id);

		if (v != null)
			v.setOnTouchListener(TOUCH);

		return v;
	}

	/* Set the onclick listener */
	public View setClick(final int id) {
		final View v = findViewById(id);
		if (v != null)
			v.setOnClickListener(this);

		return v;
	}

	/* Handle onClick() action for dialog buttons */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the recovery dialog's OK button sends a request, and any other button or dialog
		// falls through to the dismiss at the end.
		if (which == DialogInterface.BUTTON_POSITIVE
				&& dialog.equals(dialogRecordarPwd)) {
			final String sendEmail = etSendEmail.getText().toString().trim();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( etSendEmail.getWindowToken(), 0);
			if (sendEmail != null && !sendEmail.equals("")) {
				final ProgressDialog loadingDialog = new ProgressDialog(this, R.style.MyTheme);
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();
				
				etSendEmail.setText("");
				etSendEmail.clearFocus();
				
				new Thread(()-> {
					final Response response = WebHelper.recordarPassword(sendEmail, Locale.getDefault().getLanguage());
					
					runOnUiThread(()-> {
						loadingDialog.dismiss();
						if (response != null) {
							// A non-empty server message is shown in both cases. Otherwise,
							// failure shows datanotfound and success shows checkyourinbox.
							String msg = !response.isSuccess() ? response.getMessage() == null || response.getMessage().equals("") ? getString(R.string.datanotfound) : response.getMessage() :
									response.getMessage() == null || response.getMessage().equals("") ? getString(R.string.checkyourinbox) :response.getMessage();
							Utils.showDialog(this, msg, false);
							
						} else {
							Utils.showDialog(this, getString(R.string.datanotfound), false);
						}
					});
				}).start();
			} else {
				etSendEmail.clearFocus();
				Utils.showToastLong(this, getString(R.string.type_email));
			}
		}
		dialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Hides the keyboard for whichever view has focus, before the home button finishes the
		// activity.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
