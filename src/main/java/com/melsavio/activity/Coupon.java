/*
 * Implements a coupon search screen. The user picks a city from a spinner and types a keyword, and
 * the search button builds a GBK-encoded query URL and runs it in a fresh HttpTask. The task
 * fetches the reply off the UI thread. onPostExecute then parses "value:...<br/>" records into the
 * shared CouponInfo table and sets coupon_cnt. UpdateCouponList copies those rows into keyed maps
 * held by RestListAdapter, which renders each row with a web link, formatted coupon text and an
 * optional contact line that opens the dialer. The query always uses whatever cityname the spinner
 * listener stored last.
 */
package com.melsavio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.utility.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Coupon extends Activity {
	    /**
	     * Each record must have at least this many tab-separated fields; parse skips shorter
	     * records and ignores any fields after the ninth.
	     */
	    private final int COLUMNS_CNT = 9;
		private ArrayAdapter<String> adapter;
 		String[] cityItems;
 		/**
 		 * Holds at most 40 parsed records. parse writes it and UpdateCouponList reads it, and only
 		 * the first coupon_cnt rows belong to the latest search; rows past that may still hold
 		 * data from an earlier, longer result.
 		 */
 		String[][] CouponInfo = new String[40][COLUMNS_CNT];
 		String   ServerURL = "http://www.discount.example/cgi-bin";
 		/**
 		 * Number of valid rows in CouponInfo, set from parse's return value.
 		 */
 		int coupon_cnt = 0;

	    /**
	     * UpdateCouponList stores columns 0 to 8 under these keys in this order (name, city,
	     * coupon, date, url, money, reserve, addr, tel), and getView reads them back by the same
	     * keys.
	     */
	    private static final String KEY_REST_NAME  = "name";
	    private static final String KEY_REST_CITY  = "city";
	    private static final String KEY_REST_COUPON= "coupon";
	    private static final String KEY_DATE       = "date";
	    private static final String KEY_URL        = "url";
	    private static final String KEY_MONEY      = "money";
	    private static final String KEY_RESERVE    = "reserve";
	    private static final String KEY_ADDR       = "addr";
	    private static final String KEY_TEL        = "tel";

		Button bt_restsearch = null;
	    EditText et_restkeyword = null;
	    Spinner sp_city = null;
	    String cityname = null;
	    ListView mlistview = null;
	    RestListAdapter pla=null;
	     
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.coupon_search);	        
	        bt_restsearch = (Button) findViewById(R.id.restsearch);
	        et_restkeyword = (EditText) findViewById(R.id.restkeyword);
	        sp_city = (Spinner) findViewById(R.id.city);
	        
	        bt_restsearch.setText("搜索");
	        bt_restsearch.setOnClickListener(new Button.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                {
	         			String keyword = et_restkeyword.getText().toString();
	         			String url = null;
						try {
							// Both the city and the keyword are percent-encoded as GBK, matching
							// the GBK decoding of the reply in HttpTask; the result is then passed
							// through Storage.getServerURL, and that result is what gets fetched.
							url = ServerURL + "/eatdiscount.cgi?city=" + URLEncoder.encode(Coupon.this.cityname, "GBK") 
							          + "&eatery=" + URLEncoder.encode(keyword, "GBK");
							url = Storage.getServerURL(Coupon.this, url);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	  					// A new task is created on every click because an AsyncTask instance can
	  					// be executed only once.
	  					HttpTask HT = new HttpTask();
	 	            	HT.execute(url);
		            }
	            }
	        });
	        
	 		cityItems = getResources().getStringArray(R.array.citynames); 		
			// The spinner adapter is built from the same cityItems array that onItemSelected
			// indexes, so a spinner position maps directly to a city name.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityItems);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_city.setAdapter(adapter);
	
	        sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	             @Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {//选择项切换时调用
					Coupon.this.cityname = cityItems[position]; // set a member
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) { 
				}
	        });
	        
	    	mlistview = (ListView) findViewById(R.id.couponlist);	
	    	                    
	    	// The adapter keeps this exact list, so clearRestCache and addRestList change what the
	    	// ListView shows, and notifyDataSetChanged must follow them.
	    	ArrayList<HashMap<String, String>> RestArray  = new ArrayList<HashMap<String, String>>();
			pla=new RestListAdapter(mlistview.getContext(), RestArray);
			
	    	//将adapter加入到mlistview中 ，用来显示列表
	    	mlistview.setAdapter(pla);
	    	mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		//选中项被点击时调用
	    		}
	        });
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	    }

	    
	    /**
	     * Adapts a list of keyed coupon maps to coupon_row views; the list is filled only through
	     * clearRestCache and addRestList from UpdateCouponList.
	     */
	    public class RestListAdapter extends BaseAdapter {
	 	    private Context mContext;	    	
	        private LayoutInflater  inflater=null;
	        public  ArrayList<HashMap<String, String>> RestList;
	 
	         public RestListAdapter(Context context,ArrayList<HashMap<String, String>>  list){
	            mContext=context;
	            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            RestList = list;
	        }
	        
	        public void clearRestCache(){
            	RestList.clear();
	        }
	        public void addRestList(HashMap<String, String> item ){
	        	RestList.add(item);
	        }
	        
	        public int getCount() {
	            return RestList.size();
	        }
	 
	        /**
	         * Returns the position itself, not the map; code that needs the record reads RestList
	         * directly.
	         */
	        public Object getItem(int position) {
	            return position;
	        }
	 
	        public long getItemId(int position) {
	            return position;
	        }
	 
	        public View getView(final int position, View convertView, ViewGroup parent)
	        {
	            // Rows are recycled, so every text, visibility and listener below is set again for
	            // each position to keep values from an earlier row from showing through.
	            View sv=convertView;
	            if(convertView==null)
	            	sv = inflater.inflate(R.layout.coupon_row, null);
	           
	            TextView restname = (TextView)sv.findViewById(R.id.coupon_restname);
	            TextView coupon_info = (TextView)sv.findViewById(R.id.coupon_info);
	            TextView coupon_otherinfo = (TextView)sv.findViewById(R.id.coupon_otherinfo);
	            TextView coupon_contact_info = (TextView)sv.findViewById(R.id.coupon_contact_info);
	                  
	            
	            HashMap<String, String> RestMapCache = RestList.get(position);
	            
	            // Setting all values in listview
	            String url = RestMapCache.get(KEY_URL);
	            String name= RestMapCache.get(KEY_REST_NAME); 
	            String namecity = name  +"\t"+ RestMapCache.get(KEY_REST_CITY);
	            // Only a URL starting with "http" turns the name and city into a link; any other
	            // value, such as "-", shows as plain text.
	            if(url.startsWith("http")){
	            	restname.setText(Html.fromHtml("<a href='" + url + "'>"+ namecity +"</a>"));
	            }else{
	            	restname.setText(namecity);
	            }
	            // The coupon text is followed by the date in bold; server values go through
	            // Html.fromHtml, so any markup they contain is interpreted.
	            coupon_info.setText(Html.fromHtml(RestMapCache.get(KEY_REST_COUPON)+" --- <b>"+ RestMapCache.get(KEY_DATE)+"</b>" ));
	            coupon_otherinfo.setText(Html.fromHtml("<font color='red'>"+ RestMapCache.get(KEY_MONEY) +"</font> ["+ RestMapCache.get(KEY_RESERVE)  +"]"));
	            
	            String addr = RestMapCache.get(KEY_ADDR);
	            String tel = RestMapCache.get(KEY_TEL);
	            String contact_info = "";
	            // "-" marks a missing address or phone. For example, addr "-" and tel "123" give
	            // "&nbsp;&nbsp;<a href='123'>123</a>". If both are "-", contact_info stays empty
	            // and the line is hidden.
	            if(!addr.equals("-"))	        	contact_info += addr;
	            if(!tel.equals("-")) 		    	contact_info += "&nbsp;&nbsp;<a href='" + tel + "'>" + tel +"</a>";
	            if(!contact_info.equals("")){
	            	coupon_contact_info.setVisibility(View.VISIBLE);
	            	coupon_contact_info.setText(Html.fromHtml(contact_info ));
	            	// ACTION_DIAL opens the dialer with the number filled in rather than placing
	            	// the call.
	            	coupon_contact_info.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View view){
		    					Intent iDial = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + tel));
		    					startActivity(iDial);  
		    				}
		    	    	});
	            }else{
	            	// GONE also clears a contact line left over from a recycled row.
	            	coupon_contact_info.setVisibility(View.GONE);
	            }
	            
	            restname.setOnClickListener(new View.OnClickListener() { 
	            	public void onClick(View v){  
	            		// The record is looked up again at click time through the captured
	            		// position.
	            		HashMap<String, String> RestMapCache = RestList.get(position);
	            		String url = RestMapCache.get(KEY_URL);
	            		if(url.startsWith("http")){
		            		Uri myUri = Uri.parse(url);  
		            		Intent intent=new Intent(Intent.ACTION_VIEW, myUri);
		            		startActivity(intent);  
	            		}
	            	}  
	            });         
	
	            return sv;
	        }
	    }
	    
	    /**
	     * Downloads one URL's body as a GBK string in the background, then parses it and refreshes
	     * the list on the UI thread.
	     */
	    public final class HttpTask extends AsyncTask<String, Boolean, String> {
	    	@Override
	         protected String doInBackground(String... params/*url*/) {	        	      
	            this.publishProgress(true);
	
	            HttpGet httpRequest = new HttpGet(params[0]) ; 
	            String strResult = null;	
	            HttpClient httpClient = new DefaultHttpClient();	      	                
	            try {	      	                
	                HttpResponse httpResponse = httpClient.execute(httpRequest);	      	 
	                // Only a 200 response produces a body. Any other status or an exception leaves
	                // strResult null, and onPostExecute then leaves the current list unchanged.
	                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {	      	                	
	                    strResult = EntityUtils.toString(httpResponse.getEntity() ,"GBK");	// 取出应答字符串
	                } } catch (Exception e) {
	                	Utility.alert(Coupon.this, "无法连接服务器");
	                } finally {
	                	// The finally block shuts down the client's connection manager on both
	                	// success and failure, so each per-request client is released.
	                	httpClient.getConnectionManager().shutdown();
	                }
	            return strResult;
	        }
	    	@Override
	        protected void onProgressUpdate(Boolean... b) {	 
	        }
	        
	        @Override
	        protected void onPostExecute(String strResult) {
	        	if(strResult != null) {
	        		coupon_cnt  = parse(strResult);
 	        	
	        		
	        		UpdateCouponList();
	        	}
	        }
	    	
	    	// Each "value:...<br/>" entry holds tab-separated columns
	    	public int parse(String strResult){		        	
	    		// The match is non-greedy, so each record stops at the first following <br/>. For
	    		// example, "value:A\tB<br/>value:C<br/>" yields "A\tB" and "C".
	    		Pattern p  = Pattern.compile("value:(.*?)<br/>");	 	 
	    		Matcher m  = p.matcher(strResult);
	    		int count = 0; 
	    		// Matching stops once 40 records are stored, even if the reply holds more.
	    		while(m.find() && count < CouponInfo.length){  
	 	         // "\\t+" treats a run of tabs as one separator, so an empty field cannot appear.
	 	         // A record with 8 fields is skipped without using a row, and count stays the
	 	         // same.
	 	         String[] strtemp = m.group(1).split("\\t+");
	 	         if(strtemp.length >= COLUMNS_CNT){
	 	        	 for(int i=0;i<COLUMNS_CNT;i++){
	 	        		 CouponInfo[count][i] =  strtemp[i];
	 	        	 }
	 	        	 count++;
	 	         }
	    		}
	    		return count;
	        }
	    }
	    
	    /**
	     * Rebuilds the adapter's list from the first coupon_cnt rows of CouponInfo; it is called
	     * from onPostExecute, which runs on the UI thread.
	     */
	    public void UpdateCouponList(){
	    	int len = coupon_cnt ;
	    	// The list is cleared first so new results replace the old ones instead of being
	    	// appended.
	    	pla.clearRestCache();
	    	for (int i =0; i<len;i++){
	    		HashMap<String, String> map = new HashMap<String, String>();
	    		map.put(KEY_REST_NAME,  CouponInfo[i][0]);        	            
	    		map.put(KEY_REST_CITY,  CouponInfo[i][1]);       	            
	    		map.put(KEY_REST_COUPON,CouponInfo[i][2]);       	            
	    		map.put(KEY_DATE,       CouponInfo[i][3]);       	            
	    		map.put(KEY_URL,        CouponInfo[i][4]);       	            
	    		map.put(KEY_MONEY,      CouponInfo[i][5]);       	            
	    		map.put(KEY_RESERVE,    CouponInfo[i][6]);       	            
	    		map.put(KEY_ADDR,       CouponInfo[i][7]);       	            
	    		map.put(KEY_TEL,        CouponInfo[i][8]);
	        
	    		// adding HashList to ArrayList
	    		pla.addRestList(map);
	    	}
	    	pla.notifyDataSetChanged();
	    }
}
