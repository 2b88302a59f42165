/*
 * Hosts an MCView and an info line beneath it. Long clicks that MCView reports become MSG_SET_INFO
 * messages carrying a string resource ID, and its restore callback becomes MSG_RESTORE_INFO, which
 * puts back the default info text. Both go through mHandler, so the TextView is always updated
 * inside handleMessage on the handler's looper.
 */
package com.melsavio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import com.melsavio.R;
import com.melsavio.mc.MCView;

public class MCMainActivity extends Activity {
	
	private MCView mMCView;
	private TextView mTvInfo;
	private static final int MSG_RESTORE_INFO = 1001;
	private static final int MSG_SET_INFO = 1002;
	
	private final String LOG_TAG = "melsavio";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    Log.d(LOG_TAG, "MCMainActivity onCreate!");
	    
		initUI();
	}
	
	@Override
    public void onPause(){
		super.onPause();
	}
	
	@Override
    public void onResume() {
		super.onResume();
	}

	private void initUI(){
		Log.d(LOG_TAG, "initUI: mcView inited!");
		
		// The display size is only logged; it does not affect the layout.
		Display dm = getWindowManager().getDefaultDisplay();
		Log.d(LOG_TAG, "DM: w=" + dm.getWidth() + ", h=" + dm.getHeight());
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.mc_main);
		
		
		mMCView = (MCView)findViewById(R.id.mcview_mc);
		mMCView.requestFocus();
		// Lets MCView keep focus while the screen is in touch mode, not just when using keys.
		mMCView.setFocusableInTouchMode(true);
		
		mTvInfo = (TextView)findViewById(R.id.tv_mcmain_info);
		mMCView.setOnMCLongClickListener(new MCView.OnMCLongClickListener(){
			@Override
			public void onLongClick(int stringId) {
				// The string resource ID travels in arg1; arg2 is unused and set to 0.
				Message msg = mHandler.obtainMessage(MSG_SET_INFO, stringId, 0);
	            msg.sendToTarget();
			}

			@Override
			public void onRestore() {
				Message msg = mHandler.obtainMessage(MSG_RESTORE_INFO);
	            msg.sendToTarget();
			}
		});
		
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	        switch(msg.what)
	        {
	            case MSG_RESTORE_INFO:
	            {
	                // Guards against a layout without the info view; the handler is created before
	                // initUI assigns mTvInfo.
	                if(mTvInfo != null){
		                mTvInfo.setText(R.string.mcmain_info);
		            }
	            }
	            break;
	
	            case MSG_SET_INFO:
	            {
	            	// arg1 is read as a string resource ID, so MCView must pass a valid resource
	            	// ID or setText will fail.
	            	int stringResId = msg.arg1;
	            	if(mTvInfo != null){
		                mTvInfo.setText(stringResId);
		            }
	            }
	            break;
	
	            default:
	            break;
	        }
	    }
	 
	};
}
