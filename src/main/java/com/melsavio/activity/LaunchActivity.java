/*
 * Shows a splash layout, then after two seconds a handler message decides where to go. With no
 * stored default user ID it opens LoginActivity. Otherwise it opens MCMainActivity and also
 * repeats the login request with the stored credentials. HttpTask sends that request off the main
 * thread. When the reply contains SUCCESS, it sets the device-offered flag in Storage, so later
 * requests stop adding device info.
 */
package com.melsavio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;
import com.melsavio.utility.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LaunchActivity extends Activity {
	private final int MSG_TRANSITION = 1001;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.launch);
        
        // The 2000 ms delay is the only time the splash stays on screen; all navigation happens in
        // handleMessage.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TRANSITION), 2000);
	}
	
	@Override
    public void onPause(){
		super.onPause();
	}
	
	@Override
    public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onDestroy() {
		// Removes the pending transition, so leaving within the two seconds does not start another
		// activity from a destroyed one.
		mHandler.removeMessages(MSG_TRANSITION);
		super.onDestroy();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
	        switch(msg.what)
	        {
	            case MSG_TRANSITION:
	            {
	            	// A null default user ID is the only test for whether the user must log in.
	            	if(MCUser.getDefaultUserID(LaunchActivity.this) == null) {
	            		//enter LoginActivity: need to login
		            	Intent intent = new Intent();
		            	intent.setClass(LaunchActivity.this, LoginActivity.class);
		            	startActivity(intent);
	            	} else {
	            		Intent intent = new Intent();
		            	// The main screen starts before the background login completes, and the
		            	// login result never changes this navigation.
		            	intent.setClass(LaunchActivity.this, MCMainActivity.class);
		            	startActivity(intent);
		            	
		            	//自动登录================
		            	MCUser user = MCUser.getInstance();
		        		if(user == null){
		        			Utility.alert(LaunchActivity.this, R.string.alert_invalid_user);
		        			// This early return also skips finish(), so the splash activity stays
		        			// open behind the main screen.
		        			return;
		        		}else{
		        			//login
		        			user.getDefaultUser(LaunchActivity.this);
		        			String username = user.getUsername();
		        			String password = user.getPassword();
		        			// Both values are percent-encoded, so characters such as & or spaces
		        			// cannot break the query string.
		        			String url = "http://203.0.113.24/cgi-bin/logon.cgi?user=" + Uri.encode(username) + "&passwd=" + Uri.encode(password);
		        			url = Storage.getServerURL(LaunchActivity.this, url);
		        			// Device info is appended only until a successful login has set the
		        			// offered flag.
		        			if (!Storage.isDeviceOffered(LaunchActivity.this)){
		        				url += Utility.getDeviceInfo(LaunchActivity.this);
		        			}
		        			HttpTask HT = new HttpTask();
		        			HT.execute(url);
		        		}
		        		//end 自动登录================
		            	
		            	
	            	}
	            	// Finishing here means Back from the next screen does not come back to the
	            	// splash.
	            	finish();
	            }
	            break;
	
	            default:
	            break;
	        }
	    }
	 
	};
	
	public final class HttpTask extends AsyncTask<String, Boolean, String> {
        @Override
        protected String doInBackground(String... params) {
        	// This triggers onProgressUpdate, which is empty, so it has no visible effect.
        	publishProgress(true);

            String uriAPI = params[0];
            
            HttpGet hg = new HttpGet(uriAPI);
            String result = null;
            DefaultHttpClient client = new DefaultHttpClient();
            try {
            	HttpResponse httpResponse = client.execute(hg); 
            	
            	// Only a 200 status produces a body; any other status, or any exception, leaves
            	// the result null.
            	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){              
            	    // The response body is decoded as GBK.
            	    result = EntityUtils.toString(httpResponse.getEntity(),"GBK");
            	}
            	
            } catch (Exception e){
            	e.printStackTrace();
            } finally {
            	// Shutting down in finally releases the client's connections on every path,
            	// including after an exception.
            	client.getConnectionManager().shutdown();
            }
            return result;
        }

		@Override
        protected void onProgressUpdate(Boolean... progress){
        }

        @Override
        protected void onPostExecute(String html) {
        	if(html != null){
	    		// A reply without SUCCESS is only logged, with no alert, because the user is
	    		// already on the main screen.
	    		if(html.indexOf("SUCCESS") == -1){
					Utility.logD("Network error!");
			    } else {
			    	if(!Storage.isDeviceOffered(LaunchActivity.this)) {
			    		Storage.setDeviceOffered(LaunchActivity.this);
			    	}
			    }
        	}
    	}
	}

	
}
