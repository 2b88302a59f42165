/*
 * Registration form with name, QQ, phone, Weibo email, password and confirmation fields. Focusing
 * a field switches a tips line to advice for that field. Submit runs checkValid, then register
 * builds a GET request to the registration script and runs it on a background HttpTask. A reply
 * with neither ERRO nor erro counts as success: it sets the device-offered flag, copies every
 * field into the MCUser singleton, saves it and opens MCMainActivity. Otherwise it extracts and
 * shows the server's error text.
 */
package com.melsavio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;
import com.melsavio.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RegActivity extends Activity implements View.OnFocusChangeListener {

	private EditText mEditName;
	private EditText mEditQQ;
	private EditText mEditTel;
	private EditText mEditWeibo;
	private EditText mEditPwd;
	private EditText mEditPwdConfirm;
	private TextView mTxtTips;
	private Button mBtnSubmit;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.register);
        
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
		mTxtTips = (TextView)findViewById(R.id.reg_tips);
		mEditName = (EditText)findViewById(R.id.edit_reg_name);
		mEditQQ = (EditText)findViewById(R.id.edit_reg_qq);
		mEditTel = (EditText)findViewById(R.id.edit_reg_phonenum);
		mEditWeibo = (EditText)findViewById(R.id.edit_reg_weibo);
		mEditPwd = (EditText)findViewById(R.id.edit_reg_password);
		mEditPwdConfirm = (EditText)findViewById(R.id.edit_reg_password_confirm);
		
		
		//set default tel-number-----------------------------------------
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE );  
		// getLine1Number can return null, so the phone field is prefilled only when a number is
		// available.
		String tel = tm.getLine1Number();
		if(tel != null) {
			mEditTel.setText(tel);
		}
		//end set default tel-number-----------------------------------------
		
		mEditName.setOnFocusChangeListener(this);
		mEditQQ.setOnFocusChangeListener(this);
		mEditTel.setOnFocusChangeListener(this);
		mEditWeibo.setOnFocusChangeListener(this);
		mEditPwd.setOnFocusChangeListener(this);
		mEditPwdConfirm.setOnFocusChangeListener(this);
		
		mBtnSubmit = (Button)findViewById(R.id.btn_submit);
		if(mBtnSubmit!=null){
			mBtnSubmit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (checkValid()){
						register();
					}
				}
			});
		}
	}
	
	
	private boolean isValidEmail(String emailAddr) {
	    Pattern emailPattern = Pattern.compile("^([a-z0-9A-Z]+[\\_|-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,6}$");
	    Matcher matcher = emailPattern.matcher(emailAddr);
	    return matcher.matches();
	}
	
	/**
	 * The checks run in order and the first failure wins. At least one of QQ, phone or Weibo must
	 * be non-empty; the name field does not count. A password of "abc" fails and "abcd" passes.
	 */
	private boolean checkValid(){
		boolean b = false;
		String err = null;
		
		// Weibo is optional and validated only when non-empty. An invalid value gets an inline
		// field error and focus, with no alert, because err stays null.
		if(mEditWeibo != null && mEditWeibo.getText().toString().length()>0 && !isValidEmail(mEditWeibo.getText().toString())) {
			Spanned error = Html.fromHtml("<font color='#000000'>非法的微博账号（Email）</font>");
			mEditWeibo.setError(error);
			mEditWeibo.requestFocus();
		} else if(mEditQQ.getText().length() < 1 && mEditTel.getText().length() < 1 && mEditWeibo.getText().length() < 1) {
			err = "电话、Email、QQ和微博之一将作为用户登陆账号，请保证其中一个非空且有效！";
		} else if(mEditPwd.getText().toString().length() < 4) {
			err = "密码长度应大于4！";
		} else if(!mEditPwdConfirm.getText().toString().equals(mEditPwd.getText().toString())) {
			err = "确认密码与密码不一致！";
		} else {
			b = true;
		}
		
		// A null err at this point means the inline Weibo error has already been shown.
		if(!b && err != null){
			Utility.alert(this, err);
		}
		
		return b;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The name field has no case and falls to the default tips, the same as any other view.
		switch(v.getId()) {
		case R.id.edit_reg_qq:
		case R.id.edit_reg_phonenum:
		case R.id.edit_reg_weibo:
			mTxtTips.setText(R.string.reg_tips_account);
			break;
		case R.id.edit_reg_password:
			mTxtTips.setText(R.string.reg_tips_password);
			break;
		case R.id.edit_reg_password_confirm:
			mTxtTips.setText(R.string.reg_tips_password_confirm);
			break;
		default:
			mTxtTips.setText(R.string.reg_tips);
			break;
		}
		// If the selected tip resource is an empty string, the generic tips text is used instead.
		if(mTxtTips.getText().length() < 1){
			mTxtTips.setText(R.string.reg_tips);
		}
		
	}
	
	private void register(){
		String name = mEditName.getText().toString();
		String qq = mEditQQ.getText().toString();
		String tel = mEditTel.getText().toString();
		String weibo = mEditWeibo.getText().toString();
		String pwd = mEditPwd.getText().toString();
		String url = null;
		
		try {
			// Only the name is encoded with URLEncoder as GBK, which turns spaces into +. The
			// other fields use Uri.encode, which percent-encodes UTF-8.
			url = "http://203.0.113.24/cgi-bin/reg.cgi?qq=" + Uri.encode(qq)
					+ "&mobile=" + Uri.encode(tel)
					+ "&sina=" + Uri.encode(weibo)
					+ "&usern=" + URLEncoder.encode(name, "GBK")
					+ "&passwd=" + Uri.encode(pwd);
			url = Storage.getServerURL(this, url);
			
			// As with login, device info is added only until the device-offered flag is set.
			if (!Storage.isDeviceOffered(RegActivity.this)){
				url += Utility.getDeviceInfo(this);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		HttpTask HT = new HttpTask();
		HT.execute(url);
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
            	
            	// Same transport rules as in LoginActivity: only a 200 reply yields a body, and
            	// failures alert the user and return null.
            	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){              
            	    result = EntityUtils.toString(httpResponse.getEntity(),"GBK");
            	}else{  
            		Utility.alert(RegActivity.this, "无法连接服务器");
            	}
            	
            } catch (Exception e){
            	Utility.alert(RegActivity.this, "无法连接服务器");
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
        		// Here success means neither error marker is present, whereas login requires
        		// SUCCESS to be present.
        		if(html.indexOf("ERRO") == -1 && html.indexOf("erro") == -1){
	            	if(!Storage.isDeviceOffered(RegActivity.this)) {
			    		Storage.setDeviceOffered(RegActivity.this);
			    	}
        			
        			MCUser user = MCUser.getInstance();
		    		if(user == null){
		    			Utility.alert(RegActivity.this, R.string.alert_invalid_user);
		    			return;
		    		}
					
	            	//save user info into SharedPreferences
		    		String name = mEditName.getText().toString();
					String qq = mEditQQ.getText().toString();
					String tel = mEditTel.getText().toString();
					String weibo = mEditWeibo.getText().toString();
					String pwd = mEditPwd.getText().toString();
		    		
					user.setQQ(qq);
					user.setPhoneNum(tel);
					user.setWeibo(weibo);
					user.setPassword(pwd);
		    	    user.setNickname(name);
		       		Storage.saveUserInfo(RegActivity.this, user);
		       		
			       	//register success, enter MCMainActivity
					Intent intent = new Intent();
	            	intent.setClass(RegActivity.this, MCMainActivity.class);
	            	startActivity(intent);
	            	// Finishing removes the registration screen, so Back from the main screen does
	            	// not return to it.
	            	finish();
	
				} else {
					String err = null;
					
					// Same extraction as in login: the shortest text after "ERRO:" or "erro:" up
					// to "<body>", and "null!" if neither pattern is found.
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
					
					Utility.alert(RegActivity.this, err + "!");
					Utility.logD(err + "!");
				}
        	}
    	}
	}
    
}
