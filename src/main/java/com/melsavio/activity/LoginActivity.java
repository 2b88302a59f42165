/*
 * Reads a username and password, checks that both are non-empty, and sends them to the logon
 * script as a GET request on a background task. If the reply contains SUCCESS, it copies the
 * entered values into the MCUser singleton, saves them through Storage and opens MCMainActivity.
 * Otherwise it pulls the server's error text out of the HTML and shows it. The register button
 * replaces this screen with RegActivity. The URL is built by the same rules LaunchActivity uses
 * for automatic login.
 */
package com.melsavio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;
import com.melsavio.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {
	
	private EditText mEditUser;
	private EditText mEditPwd;
	private Button mBtnLogin;
	private Button mBtnReg;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
        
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
	
	/**
	 * Device info is appended to the query only until the device-offered flag has been set by a
	 * successful login.
	 */
	public void login(String username, String password){
		
		String url = "http://203.0.113.24/cgi-bin/logon.cgi?user=" + Uri.encode(username) + "&passwd=" + Uri.encode(password);
		url = Storage.getServerURL(this, url);
		if (!Storage.isDeviceOffered(this)){
			url += Utility.getDeviceInfo(this);
		}
		HttpTask HT = new HttpTask();
		HT.execute(url);
	}
	
	private void initUI(){
		mBtnLogin = (Button)findViewById(R.id.btn_login);
		mBtnReg = (Button)findViewById(R.id.btn_register);
		mEditUser = (EditText)findViewById(R.id.edit_username);
		mEditPwd = (EditText)findViewById(R.id.edit_password);
		
		if(mBtnLogin!=null){
			mBtnLogin.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String username = mEditUser.getText().toString();
					String password = mEditPwd.getText().toString();
					// The username is checked first, so when both fields are empty only the
					// username alert appears.
					if(username != null && username.length() >= 1) {
						if(password != null && password.length() >= 1){
							login(username, password);
						} else {
							Utility.alert(LoginActivity.this, R.string.alert_invalid_password);
						}
					} else {
						Utility.alert(LoginActivity.this, R.string.alert_invalid_username);
					}
					
				}
			});
		}
		if(mBtnReg!=null){
			mBtnReg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//enter RegisterActivity
					Intent intent = new Intent();
	            	intent.setClass(LoginActivity.this, RegActivity.class);
	            	startActivity(intent);
	            	// Finishing here removes the login screen, so Back from registration does not
	            	// return to it.
	            	finish();
				}
			});
		}

	}
	
	
	/*
    * AsyncTask<Params, Progress, Result>
    *     Params 启动任务执行的输入参数，比如HTTP请求的URL。
    *     Progress 后台任务执行的百分比。
    *     Result 后台执行任务最终返回的结果，比如String。
    */
    public final class HttpTask extends AsyncTask<String, Boolean, String> {
    	List<String> RestaurantList = new ArrayList<String>();
    	
        @Override
        protected String doInBackground(String... params) {
        	publishProgress(true);

            String uriAPI = params[0];
            
            HttpGet hg = new HttpGet(uriAPI);
            String result = null;
            DefaultHttpClient client = new DefaultHttpClient();
            try {
            	HttpResponse httpResponse = client.execute(hg); 
            	
            	// On a non-200 status or an exception, a connection-failure alert is shown and the
            	// result stays null, so onPostExecute does nothing.
            	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){              
            	    result = EntityUtils.toString(httpResponse.getEntity(),"GBK");
            	}else{  
            		Utility.alert(LoginActivity.this, "无法连接服务器");
            	}
            	
            } catch (Exception e){
            	Utility.alert(LoginActivity.this, "无法连接服务器");
            } finally {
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
	            String err = null;
	            MCUser user = MCUser.getInstance();
	    		// Without a user singleton the reply is not processed further, even if it reports
	    		// success.
	    		if(user == null){
	    			Utility.alert(LoginActivity.this, R.string.alert_invalid_user);
	    			return;
	    		}
	    		if(html.indexOf("SUCCESS") == -1){
	    			// The first pattern takes the shortest text between "</head>ERRO:" and
	    			// "<body>". For example, "...</head>ERRO:bad password<body>..." yields "bad
	    			// password". The lowercase marker is tried next, and if neither matches, err
	    			// stays null and the alert text becomes "null!".
	    			Pattern p = Pattern.compile("</head>ERRO:(.*?)<body>");  
				    Matcher m = p.matcher(html);  
				    	if (m.find()) {  
				    	err = m.group(1);  
				    } else {
				    	p = Pattern.compile("</head>erro:(.*?)<body>");  
					    m = p.matcher(html);  
				    	if (m.find()) {  
				    		err = m.group(1);
				    	}
				    }
					
					Utility.alert(LoginActivity.this, err + "!");
					Utility.logD(err + "!");
				}else{
					if(!Storage.isDeviceOffered(LoginActivity.this)) {
				    		Storage.setDeviceOffered(LoginActivity.this);
				    	}
					
					//login success, save user info into SharedPreferences
		       		user.setNickname(mEditUser.getText().toString());
		       		user.setPassword(mEditPwd.getText().toString());
		       		Storage.saveUserInfo(LoginActivity.this, user);
			       	
	    	    	//enter MCMainActivity
					Intent intent = new Intent();
	            	intent.setClass(LoginActivity.this, MCMainActivity.class);
	            	startActivity(intent);
	            	// Finishing removes the login screen from the back stack once the main screen
	            	// opens.
	            	finish();
	
				}
	        }
    	}
	}

	
}
