/*
 * Collects a free-text suggestion, picks a user identifier and sends both as a GET query to a
 * feedback CGI on a background task. The submit button checks the text length and loads the
 * default user into the MCUser singleton. It then falls back through identifiers when the QQ value
 * is empty, and submit builds the URL and starts HttpTask. onPostExecute looks for SUCCESS in the
 * GBK-decoded body and either shows a toast and closes, or extracts an error text from the page
 * and alerts it.
 */
package com.melsavio.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class AdviceActivity extends Activity {
	EditText			mAdvice = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		mAdvice = (EditText)findViewById(R.id.edit_advice);
		
		Button btnSubmit = (Button)findViewById(R.id.advice_submit);
		if (btnSubmit != null) {
			btnSubmit.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					// Trimmed text of four characters or fewer, e.g. "ok!!" at length 4, only
					// shows a toast; five or more proceeds to submission.
					if(mAdvice.getText().toString().trim().length() <= 4) {
						Utility.showToast(AdviceActivity.this, R.string.txt_advice_toast);
						return;
					}
					MCUser user = MCUser.getInstance();
					if(user == null) {
						Utility.alert(AdviceActivity.this, R.string.alert_invalid_user); 
					}
					else {
						// Fills the singleton from the stored default user so the getters below
						// read current values.
						user.getDefaultUser(AdviceActivity.this);
						String username = user.getQQ();
						// When QQ is empty the first non-empty of Weibo, phone, nickname and email
						// is used, in that order; if all are empty the empty string is sent.
						if(username.length() < 1) {
							if(user.getWeibo().length() > 0)	username = user.getWeibo();
							else if(user.getPhoneNum().length() > 0) username = user.getPhoneNum();
							else if(user.getNickname().length() > 0) username = user.getNickname();
							else if(user.getEmail().length() > 0) username = user.getEmail();
						}
						submit(username, mAdvice.getText().toString().trim());
					}
				}
			});
		}

		Button btnCancel = (Button)findViewById(R.id.advice_cancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					finish();
				}
			});
		}	
	}

	private void submit(String username, String advice) {
		String url = null;
		try {
			// Uri.encode percent-encodes the user as UTF-8, while the advice is form-encoded as
			// GBK, so the server sees two parameters in different encodings.
			url = "http://www.feedback.example/cgi-bin/advice.cgi?user="
					+ Uri.encode(username) + "&content="
					+ URLEncoder.encode(advice, "GBK");
			// The query URL built above is passed through Storage.getServerURL and its result is
			// what the task requests.
			url = Storage.getServerURL(this, url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpTask HT = new HttpTask();
		HT.execute(url);
		Utility.logD("LOGIN:" + url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public final class HttpTask extends AsyncTask<String, Boolean, String> {
		List<String> RestaurantList = new ArrayList<String>();

		@Override
		protected String doInBackground(String... params) {
			// The value is published but onProgressUpdate has an empty body.
			publishProgress(true);
			HttpGet hg = new HttpGet(params[0]);
			String result = null;
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = client
						.execute(hg);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a 200 status yields a body. Any other status or an exception alerts and
					// returns null, and onPostExecute then does nothing.
					result = EntityUtils.toString(httpResponse.getEntity(),"GBK");
				} else
					Utility.alert(AdviceActivity.this,"无法连接服务器");
			} catch (Exception e) {
				Utility.alert(AdviceActivity.this,"无法连接服务器");
			} finally {
				// Runs on both the success and failure paths, and each task builds its own client.
				client.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Boolean... visible) {
		}

		@Override
		protected void onPostExecute(String html) {
			if (html != null) {
				MCUser user = MCUser.getInstance();
				if(user == null) {
					Utility.alert(AdviceActivity.this, R.string.alert_invalid_user);
					return;
				}
				// SUCCESS anywhere in the body counts as success, regardless of surrounding
				// markup.
				int id = html.indexOf("SUCCESS");
				if(id == -1) {
					String err = null;
					// The shortest text between "</head>ERRO:" and "<body>" is taken; the
					// lower-case "erro:" form is tried only if the upper-case one is absent, and
					// if neither matches err stays null.
					Pattern p = Pattern.compile("</head>ERRO:(.*?)<body>");
					Matcher m = p.matcher(html);
					if (m.find())
					{
						err = m.group(1);
					}
					else
					{
						p = Pattern.compile("</head>erro:(.*?)<body>");
						m = p.matcher(html);
						if (m.find())
						{
							err = m.group(1);
						}				
					}
					Utility.alert(AdviceActivity.this,err+"!");
					Utility.logD(err+"!");
				}
				else {
					Utility.showToast(AdviceActivity.this, "您的建议已收到，非常感谢您的宝贵意见！");
					// The screen closes only on success, so after an error the typed advice
					// remains for another attempt.
					finish();
				}
			}
		}
	}
}
