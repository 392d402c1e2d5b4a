/*
 * Shows the details of one church, with no tabs, by placing a ChurchDetailsFragment in the
 * activity_main layout. onCreate sets the centered title and the action bar look, then adds the
 * fragment. The fragment gets the launching intent's "extraData" value twice: through its
 * constructor, cast to String, and inside an arguments bundle. Both the up button and the back key
 * finish the activity.
 */
package com.torronex.amenapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.torronex.amenapp.custom.CustomActivity;
import com.torronex.amenapp.ui.ChurchDetailsFragment;

/**
 * Clase que muestra una sola iglesia - No tiene tabs
 */
public class IglesiaDetallesActivity extends CustomActivity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_main);
		
		setCenterTitle(getResources().getString(R.string.church_details), true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.mipmap.actionbar_bg));

		addFragment();
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	
	
	private void addFragment() {
    	Bundle args = new Bundle();
		args.putSerializable("extraData", getIntent().getSerializableExtra("extraData"));
		
		// The cast throws ClassCastException if extraData is not a String, and a missing extra
		// gives null.
		ChurchDetailsFragment fragment = new ChurchDetailsFragment((String)getIntent().getSerializableExtra("extraData"));
		fragment.setArg(args);
    	getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_actividadbase, fragment).commit();
    }
	
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	switch (item.getItemId()){
     	case android.R.id.home:
     		finish();
     		return true;
     	default:
     		return super.onOptionsItemSelected(item);
     	}
     }
	 
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if( keyCode == KeyEvent.KEYCODE_BACK ) {
				System.gc();
	    		finish();
	    		return false;
	    	}
			return super.onKeyDown(keyCode, event);
		}

}
