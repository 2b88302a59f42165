/*
 * Shows nearby restaurants on a map and in a paged list. Each location fix sends the user's
 * coordinates to the restaurant server, and HttpTask parses the reply into RestaurantInfo.
 * onPostExecute then resets the local lists, and RequestRest searches the map for seven of those
 * names at a time; onGetPoiResult keeps hits within Radius metres in LocalRestList and
 * ExistRestList and requests the next seven until no names are left. UpdateRestList copies one
 * page into the adapter and swaps the top map overlay for that page's pins, while RestListAdapter
 * turns row taps into directions, map views, dialing and discount links.
 */
package com.melsavio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.melsavio.R;
import com.melsavio.data.Storage;
import com.melsavio.user.MCUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The fields below are the state shared by the location callback, HttpTask, the search listener
 * and the list adapter; apart from HttpTask.doInBackground, these callbacks run on the UI thread.
 */
public class LocationOverlay extends MapActivity {
	/**
	 * Map keys for the per-row maps that UpdateRestList builds and that getView and feedback read
	 * back.
	 */
	static final String REST_NAME = "name";                        
	static final String KEY_REST_ADDRESS = "address";        
	static final String REST_PHONE = "phone"; 
	static final String KEY_REST_ID = "id";
	static final String KEY_REST_FEATURE = "feature";
	static final String KEY_REST_YOUHUI = "youhui";
	static final String REST_LONGITUDE = "longitude";
	static final String REST_LATITUDE = "latitude";
	static final String REST_DISTANCE = "distance";
	static MKSearch mSearch = null;	// 搜索模块
	
	// 定位相关
	View               mPopView = null;                           // 泡泡view
	MapView            mMapView = null;	// 地图View
	public Context mContext = this;
	/**
	 * Page size; it also limits getView to the drawables marker1 through marker7.
	 */
	int rest_cnt_per_page = 7;  //每页显示的店数
	GeoPoint touch_point = null;
	boolean bLocalRestListFull = false;
	/**
	 * POIs of the displayed page, indexed by list row; give_direction and the address click look
	 * up the row's point here.
	 */
	ArrayList<MKPoiInfo> this_page_rest_list = new ArrayList<MKPoiInfo>();
	/**
	 * Every in-range POI in the order found, parallel to rows 0..local_index-1 of LocalRestList.
	 */
	ArrayList<MKPoiInfo> ExistRestList = new ArrayList<MKPoiInfo>();
	LocationListener   mLocationListener = null;//onResume时注册此listener，onPause时需要Remove
	MyLocationOverlay  mLocationOverlay = null;	//定位图层
	/**
	 * Last fix in degrees; 0 means no fix yet, which give_direction checks before searching a
	 * route.
	 */
	double lat = 0;
	double lon = 0;
	/**
	 * Number of rows parse filled in RestaurantInfo; every lookup loop stops here.
	 */
	int rest_cnt = 0;
	/**
	 * Page shown in the list, counted in steps of rest_cnt_per_page over LocalRestList.
	 */
	int local_page_no = 0;
	/**
	 * Next block of server rows to search, in steps of rest_cnt_per_page over RestaurantInfo.
	 */
	int request_page_no = 0;
	String ServerURL = "http://www.restaurant-host.example/cgi-bin";
	int Radius = 1000; //in meter
	/**
	 * Server rows as parsed: column 0 name, 1 address, 3 phone cut to 8 characters, 4 feature, 7
	 * discount text, 8 deadline, 9 discount link.
	 */
	String [][] RestaurantInfo = new String[200][10];
	/**
	 * Rows found in range: column 0 name, 1 address, 2 phone, 3 discount link set by getView, 4
	 * longitude, 5 latitude, 6 distance in metres.
	 */
	String [][] LocalRestList = new String[200][7];
	int local_index = 0;
	/**
	 * Set by the first non-null reply and never cleared in this class, so onPostExecute handles
	 * only that reply.
	 */
	boolean alertisopen = false;
	boolean bFirstTimeLocationChanged = true;
	ListView mlistview = null;
	RestListAdapter pla = null;//UI Layer
	Button bt_pre = null;	// 上一页View
	Button bt_next = null;	// 下一页View
	boolean init = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapviewdemo);

		// 初始化地图
		BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		// The map manager lives on the application object; onDestroy destroys it and sets it to
		// null, so it is rebuilt here on the next create.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();
    	super.initMapActivity(app.mBMapMan);
    	mMapView = (MapView)findViewById(R.id.bmapView);
    	mMapView.setBuiltInZoomControls(true);
    	//设置在缩放动画过程中也显示overlay
    	mMapView.setDrawOverlayWhenZooming(true);

        // 添加定位图层
    	mLocationOverlay = new MyLocationOverlay(this, mMapView);
    	// Added first so it stays at index 0; UpdateRestList and the route callback only ever
    	// remove the overlay above it.
    	mMapView.getOverlays().add(mLocationOverlay);
        
        mlistview = (ListView)findViewById(R.id.listView1);

        // The adapter keeps this list itself; UpdateRestList empties and refills it for each page.
        ArrayList<HashMap<String,String>> RestArray = new ArrayList<HashMap<String,String>>();
        pla = new RestListAdapter(mlistview.getContext(),RestArray);
        mlistview.setAdapter(pla);
        mlistview.setOnItemClickListener( new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                final int position, long id) {
            	// These empty listeners replace the ones getView set on the name and address
            	// views, so after a row tap those two views do nothing until getView binds the row
            	// again.
            	TextView restname = (TextView)view.findViewById(R.id.restname); 
            	restname.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        			}
        		});
            	TextView restaddress = (TextView)view.findViewById(R.id.restaddress);
            	restaddress.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        			}
        		});
            	TextView youhui = (TextView)view.findViewById(R.id.restyouhuiinfo);
            	youhui.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				// Maps the row to its absolute index; for example page 1 row 2 gives 1*7+2
        				// = 9. Column 3 is "" unless getView stored a discount link there, so only
        				// a stored link opens the browser.
        				String url = LocalRestList[local_page_no*rest_cnt_per_page+position][3];
        				if(url.startsWith("http"))
        				{
        					Uri myUri = Uri.parse(url);
            				Intent intent = new Intent(Intent.ACTION_VIEW,myUri	);
            				startActivity(intent);
        				}
        			}
        		});

            }
        });
        bt_pre = (Button)findViewById(R.id.button1);
        bt_next = (Button)findViewById(R.id.button2);
        bt_pre.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
        		// Page 0 is the first; there is nothing before it.
        		if(local_page_no>0)
        		{
        			local_page_no--;
            		UpdateRestList(local_page_no);
        		}
            }
        });
        bt_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
        		// A next page exists only if its first row is already filled: with local_index 15
        		// on page 1, 2*7 = 14 < 15, so page 2 shows row 14.
        		if((local_page_no+1)*rest_cnt_per_page<local_index)
        		{
        			local_page_no++;
            		UpdateRestList(local_page_no);
        		}
				
            }
        });
        
        // 初始化搜索模块，注册事件监听
		mSearch = new MKSearch();
		// The POI callback drives the search chain; the driving callback draws routes asked for by
		// give_direction.
		mSearch.init(app.mBMapMan, new MKSearchListener(){
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				if(res!=null)
				{
				// One result per name searched, and only its first POI is used.
				ArrayList<MKPoiResult> result = res.getMultiPoiResult();
				for (int i=0;i<result.size();i++){
				MKPoiInfo poi = result.get(i).getPoi(0);
				if(poi!=null){
				// in_range gives metres or -1; the cast truncates, and only positive distances are
				// kept.
				int distance = (int)in_range(poi);
				if(distance>0)
				{		
					ExistRestList.add(poi);
					// A short address or phone from the map search is replaced by the value of the
					// server row whose name best matches; that lookup returns null when no name
					// shares at least three characters.
					LocalRestList[local_index][0]=poi.name;
					// 餐厅地址在没有办法以后还是用最接近的那个手工提取的版本
					if(poi.address.length()<15)
						LocalRestList[local_index][1]=get_rest_address(poi.name);
					else
						LocalRestList[local_index][1]=poi.address;
					
					// 餐厅电话同上
					if(poi.phoneNum.length()<8)
						LocalRestList[local_index][2]=get_rest_phone(poi.name);
					else
						LocalRestList[local_index][2]=poi.phoneNum;
					// E6 integers become degree strings, for example 116404000 becomes "116.404".
					LocalRestList[local_index][4]=Double.toString(poi.pt.getLongitudeE6()/1E6);
					LocalRestList[local_index][5]=Double.toString(poi.pt.getLatitudeE6()/1E6);
					LocalRestList[local_index][6]=Integer.toString(distance);
					local_index++;
				}
				}
				}
				
				// Each batch shows the current page again and then asks for the next batch; the
				// chain stops once RequestRest finds no names left, or here when res is null.
				request_page_no++;   //预期的真实取餐厅页编号是这里写的 。
				UpdateRestList(local_page_no);//local_page_no是实际显示的页编号，注意这个编号是在UI Thread中使用的
				RequestRest(request_page_no); //然后这里是取真实的餐厅，结果返回是local列表里
				     //真实的页编号是用来确定什么时候请求下一页的真实数据
				}
			}
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// 错误号可参考MKEvent中的定义
				if (error != 0 || res == null) {
					 Toast.makeText(LocationOverlay.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the first route of the first plan is drawn.
				RouteOverlay routeOverlay = new RouteOverlay(LocationOverlay.this, mMapView);
				// 此处仅展示一个方案作为示例
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// Removes the top overlay above the location layer, which is the current page's
				// pins or an earlier route.
				if(mMapView.getOverlays().size()>1)
					mMapView.getOverlays().remove(mMapView.getOverlays().size()-1);
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();
				mMapView.getController().animateTo(res.getStart().pt);
			}
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {}
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {}
			public void onGetBusDetailResult(MKBusLineResult result, int error) {}
			public void onGetAddrResult(MKAddrInfo res, int error) {}
		});
    	// Registered in onResume and removed in onPause and onDestroy; each fix starts a new
    	// server request.
    	mLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				if (location != null){
					lat = location.getLatitude();
					lon = location.getLongitude();
					// GeoPoint takes latitude first, in microdegrees.
					GeoPoint pt = new GeoPoint((int)(location.getLatitude()*1e6),(int)(location.getLongitude() *1e6));
					if(bFirstTimeLocationChanged)
					{
						mMapView.getController().animateTo(pt);
						bFirstTimeLocationChanged = false;
					}
					// Sets the zoom once, on the first fix only.
					if(init)
					{
						mMapView.getController().setZoom(15); 
						init = false;
					}
					
					// 获取缓存中本地用户信息
					String username = null;
					MCUser user = MCUser.getInstance();
					if (user != null) {
						user.getDefaultUser(LocationOverlay.this);
						username = user.getUsername();
					}
					// For a fix at 39.9, 116.4 the query reads
					// eat.cgi?lng=116.4&lat=39.9&dis=1&user=...; Storage.getServerURL receives it
					// before the request is made.
					String URL = ServerURL + "/eat.cgi?lng="+String.valueOf(lon)+
	                "&lat="+String.valueOf(lat)+"&dis=1&user="+Uri.encode(username);
					URL = Storage.getServerURL(LocationOverlay.this, URL);
	                
					// A fresh task per fix, since an AsyncTask can run only once.
					HttpTask HT = new HttpTask();
					HT.execute(URL);
				}
			}
		};
    }
    
    void give_direction(int row)
    {
        // Needs a fix; row indexes the displayed page, and the route arrives later in
        // onGetDrivingRouteResult.
        if(lat!=0&&lon!=0){

    	MKPlanNode start = new MKPlanNode();
    	start.pt = new GeoPoint((int)(lat*1e6),(int)(lon *1e6));
    	MKPlanNode end = new MKPlanNode();
    	end.pt = this_page_rest_list.get(row).pt;		
    	mSearch.setDrivingPolicy(0);
    	mSearch.drivingSearch(null, start, null, end);
        }
    }
     
    /**
     * Converts the POI to degrees and compares metres with Radius: 0.42 km gives 420.0, and 1.3 km
     * gives -1.
     */
    public double in_range(MKPoiInfo pos)
    {
    	double geo_dist = -1;
    	double my_lat = lat;
    	double my_lon = lon;
    	double rest_lat = pos.pt.getLatitudeE6()/1E6;
    	double rest_lon = pos.pt.getLongitudeE6()/1E6;
    	
    	geo_dist = geo_distance(my_lat,my_lon,rest_lat,rest_lon)*1000;
    	if(geo_dist <= Radius)
    	{
    		return geo_dist;
    	}
    	else 
    		return -1;
    }
   
    /**
     * Great-circle (haversine) distance in kilometres on a sphere of radius r; points 0.01 degrees
     * of latitude apart on one meridian give about 1.113 km.
     */
    public double geo_distance(double lat1,double lng1,double lat2,double lng2)
	{
		double r = 6378.137;
		double radLat1 = Math.toRadians(lat1);
		double radLng1 = Math.toRadians(lng1);
		double radLat2 = Math.toRadians(lat2);
		double radLng2 = Math.toRadians(lng2);
		double s1 = Math.abs(radLat1-radLat2);
		double s2 = Math.abs(radLng1-radLng2);
		double p1 = Math.sin(s1/2);
		p1 = Math.pow(p1,2.0);
		p1 = p1+Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(s2/2),2.0);
		double dis = 2*r*Math.asin(Math.sqrt(p1));
		return(dis);
	}
    
	/**
	 * Page p names server rows p*7 onward; with rest_cnt 16, pages 0, 1 and 2 search 7, 7 and 2
	 * names, and page 3 ends the chain. When rest_cnt is a multiple of seven, the last page passes
	 * an empty name list.
	 */
	public void RequestRest(int page)
	{
		int len = rest_cnt_per_page;
		if(page<=rest_cnt/rest_cnt_per_page)
		{
		int begin = page*rest_cnt_per_page;	
		if(rest_cnt-begin>=rest_cnt_per_page)
			len = rest_cnt_per_page;
		else 
			len = rest_cnt-begin;
		String [] name_list = new String[len];
		for(int i=0;i<len;i++)
		{
			name_list[i]=RestaurantInfo[begin+i][0];
		}
		// Searches names within 5000 m of the current fix; in_range then keeps only hits within
		// Radius.
		mSearch.poiMultiSearchNearBy(name_list, new GeoPoint((int)(lat*1E6), (int)(lon*1E6)), 5000);
		}
		else 
		{
		    // Called when every name has been searched, so the page is drawn once more.
		    bLocalRestListFull = true;
			UpdateRestList(local_page_no);
		}
	}
	public void UpdateRestList(int page)
	{
		mlistview.setBackgroundColor(Color.WHITE);
        pla.clearRestCache();
        int len = 0;
        // Slices at most one page from the filled rows: local_index 10 and page 1 give begin 7,
        // diff 3, len 3.
        int begin = page*rest_cnt_per_page;	
		int diff = local_index-begin;
		if(diff>rest_cnt_per_page) 
			len = rest_cnt_per_page;
		else
		{
			len = diff;
		}
	for (int i=0;i<len;i++)
	{
	HashMap<String,String>map = new HashMap<String,String>();
	map.put( REST_NAME, LocalRestList[begin+i][0]);
	map.put( KEY_REST_ADDRESS, LocalRestList[begin+i][1]);
	map.put( REST_PHONE, LocalRestList[begin+i][2]);
	map.put( REST_LONGITUDE, LocalRestList[begin+i][4]);
	map.put( REST_LATITUDE, LocalRestList[begin+i][5]);
	map.put( REST_DISTANCE, LocalRestList[begin+i][6]);
	pla.addRestList(map);
	pla.notifyDataSetChanged();
	}
		PoiOverlay poioverlay = new PoiOverlay(this, mMapView);
        if(!this_page_rest_list.isEmpty())this_page_rest_list.clear();
		// Takes the same range of ExistRestList, so pin i matches list row i and drawable
		// marker(i+1).
		this_page_rest_list = new ArrayList<MKPoiInfo>(ExistRestList.subList(begin, begin+len));
		poioverlay.setData(this_page_rest_list);
		if(mMapView.getOverlays().size()>1)
			mMapView.getOverlays().remove(mMapView.getOverlays().size()-1);
		mMapView.getOverlays().add(poioverlay);
		mMapView.invalidate();
	}
	
	/**
	 * Sends a GET; the reply goes through the same onPostExecute as server replies.
	 */
	protected void SendBackChoice(String web) {
		HttpTask HT = new HttpTask();
		HT.execute(web);
	}
	// 用这些函数从UI Thread访问提前取到的原始数据
	String get_rest_feature(String rest_name)
	{
		// Picks the server row whose name shares the longest common substring with rest_name,
		// needing at least three characters; on a tie the earlier row wins, because the test is
		// strict. Returns null when no row matches.
		String feature = null;
		int len = 0;
		int maxlen = 0;
		for(int j=0;j<rest_cnt;j++)
		{
			len = similar(RestaurantInfo[j][0],rest_name);
			if(len>2)
			{
				if(len>maxlen)
				{
					maxlen = len;
					feature = RestaurantInfo[j][4];
				}
			}
		}
		return feature;
	}
	/**
	 * Same match as get_rest_feature, returning column 1.
	 */
	String get_rest_address(String rest_name)
	{
		String address = null;
		int len = 0;
		int maxlen = 0;
		for(int j=0;j<rest_cnt;j++)
		{
			len = similar(RestaurantInfo[j][0],rest_name);
			if(len>2)
			{
				if(len>maxlen)
				{
					maxlen = len;
					address = RestaurantInfo[j][1];
				}
			}
		}
		return address;
	}
	/**
	 * Same match as get_rest_feature, returning column 3.
	 */
	String get_rest_phone(String rest_name)
	{
		String phone = null;
		int len = 0;
		int maxlen = 0;
		for(int j=0;j<rest_cnt;j++)
		{
			len = similar(RestaurantInfo[j][0],rest_name);
			if(len>2)
			{
				if(len>maxlen)
				{
					maxlen = len;
					phone = RestaurantInfo[j][3];
				}
			}
		}
		return phone;
	}

	// 返回两个字符串最长公共子串的长度
	int similar(String s1,String s2)
	{
		// Tries every substring of s1 against s2: "abcde" and "xbcdz" give "bcd", so 3; an empty
		// s1 gives 0.
		String max = "";
		for(int i=0;i<s1.length();i++){
			for (int j=i+1;j<=s1.length();j++)
			{
			String sub = s1.substring(i, j);
			if(s2.indexOf(sub)!= -1)
			{
				if(sub.length()>max.length()) max = sub;
			}
			}
		}
		return max.length();
	}
	
	/**
	 * Stops updates and the compass and stops the manager; onResume undoes each step.
	 */
	@Override
	protected void onPause() {
    	BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
    	BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
      	app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass(); // 打开指南针		
    	
		app.mBMapMan.start();
		super.onResume();
	}
	
	/**
	 * Destroys the shared manager and clears the field, so the next onCreate makes a new one.
	 */
	@Override
	protected void onDestroy() {
    	BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass(); // 关闭指南针
		app.mBMapMan.destroy();
		app.mBMapMan = null;
		super.onDestroy();
	}
    
	/**
	 * Each row is a map keyed by the REST_ constants; a row's position also indexes
	 * this_page_rest_list and chooses its marker drawable.
	 */
	public class RestListAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<HashMap<String, String>> RestList;
    private LayoutInflater inflater=null;
    public RestListAdapter(Context context,ArrayList<HashMap<String,String>> d) {
        mContext = context;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RestList = d; 
    }
    
    public void clearRestCache()
	{
    	RestList.clear();
	}
	public void addRestList(HashMap<String,String>map)
	{
    	RestList.add(map);
	}
    
    public int getCount() {
        return RestList.size();
    }

    /**
     * Returns the position, not the row map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled views keep old listeners, so all of them are bound again with this position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View sv = convertView;
        if (convertView == null) sv = inflater.inflate(R.layout.list_row, null);
         
        final TextView restname  = (TextView) sv.findViewById(R.id.restname);  
        final TextView restphone = (TextView) sv.findViewById(R.id.restphone);
        final TextView restaddress = (TextView)sv.findViewById(R.id.restaddress);
        final TextView restyouhui = (TextView)sv.findViewById(R.id.restyouhuiinfo);
        ImageView thumb_image = (ImageView)sv.findViewById(R.id.list_image);
        ImageView rest_tel = (ImageView)sv.findViewById(R.id.resttel);
        restaddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeoPoint pt = this_page_rest_list.get(position).pt;
				double latitude = pt.getLatitudeE6()/1e6;
				double longitude = pt.getLongitudeE6()/1e6;	
				// Opens a geo: URI at the POI's coordinates with a label; latitude E6 39904200
				// becomes 39.9042.
				Uri mUri = Uri.parse("geo:"+Double.toString(latitude)+","+Double.toString(longitude)+"?q="+Double.toString(latitude)+","+Double.toString(longitude)+"(商家位置)");
				Intent intent = new Intent(Intent.ACTION_VIEW,mUri);
				startActivity(intent);
			}
		});
        restname.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				give_direction(position);
			}
		});
        restphone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the first five characters when the number begins with "(010)", so
				// "(010)12345678" dials "12345678".
				String mobile = restphone.getText().toString();
				if(mobile.startsWith("(010)"))
				{
					mobile = mobile.substring(5);
				}
			    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mobile));
			    startActivity(intent);
			}
		});
        HashMap<String, String> rest = RestList.get(position);
        restname.setText(rest.get(REST_NAME));
        restaddress.setText(rest.get(KEY_REST_ADDRESS)+"\n"+rest.get(REST_DISTANCE)+"米");
        restphone.setText(rest.get(REST_PHONE));
        // Position 0 uses drawable marker1; getIdentifier returns 0 when no drawable has that
        // name.
        String resname = "marker"+Integer.toString(position+1);
        int drawableID = getResources().getIdentifier(resname, "drawable", getPackageName());
        thumb_image.setImageResource(drawableID);
        rest_tel.setImageDrawable(getResources().getDrawable(R.drawable.tel));
        ImageView hui_image = (ImageView)sv.findViewById(R.id.hui_image);
        // If the phone matches a server row with a discount, the row shows the link and stores it
        // in column 3 for the item click handler; the index assumes the row belongs to page
        // local_page_no.
        int ret = RestHasHui(rest.get(REST_PHONE));
       if(ret!=-1){
    	   hui_image.setImageDrawable(getResources().getDrawable(R.drawable.hui));
    	   restyouhui.setText(Html.fromHtml("<a href=\""+RestaurantInfo[ret][9]+"\">"+RestaurantInfo[ret][7]+"截止日期:"+RestaurantInfo[ret][8]+"</a>"));
    	   restyouhui.setVisibility(View.VISIBLE); 
    	   LocalRestList[local_page_no*rest_cnt_per_page+position][3] = RestaurantInfo[ret][9];
       }
       else {
    	   hui_image.setImageDrawable(null);
    	   restyouhui.setVisibility(View.GONE);
       }
        return sv;
    }	
    /**
     * Builds a report URL with the name and the matched feature encoded as GBK, then sends it via
     * SendBackChoice; url stays null if encoding fails.
     */
    void feedback(int row)
    {
    	int userqq = 7175341;
    	HashMap<String, String> rest = pla.RestList.get(row);
        String feature = get_rest_feature(rest.get(REST_NAME));
        String url = null;
		try {
			url = ServerURL+"/report.cgi?user="+Integer.toString(userqq)+
			"&rest="+URLEncoder.encode(rest.get(REST_NAME), "GBK")+"&cho="+URLEncoder.encode(feature, "GBK")+
			"&lng="+rest.get(REST_LONGITUDE)+"&lat="+rest.get(REST_LATITUDE);
		} catch (UnsupportedEncodingException e) {
			url = null;
			e.printStackTrace();
		}
        if(url != null)
        SendBackChoice(url);
    }
    /**
     * Returns the first server row whose 8-character phone appears inside rest_phone, skipping "-"
     * entries and links of four characters or fewer. "(010)12345678" matches a stored "12345678".
     */
    public int RestHasHui(String rest_phone)
	{
		for(int j=0;j<rest_cnt;j++)
        {
			if(rest_phone!=null&&rest_phone.contains(RestaurantInfo[j][3])&&(!"-".equals(RestaurantInfo[j][3]))&&(RestaurantInfo[j][9].length()>4))
			{
				return j;
			}
        }
		return -1;
	}
	} 
	
	/**
	 * doInBackground runs on a worker thread and returns the GBK-decoded body, or null after a
	 * non-OK status or an exception.
	 */
	public final class HttpTask extends AsyncTask<String, Boolean, String> {
		List<String> RestaurantList = new ArrayList<String>();
		// A failed request tells the user on the UI thread, where a toast can be shown.
		private final Runnable mNoServerToast = new Runnable() {
			public void run() {
				Toast.makeText(LocationOverlay.this, "无法连接服务器", Toast.LENGTH_LONG).show();
			}
		};
		
		@Override
        protected String doInBackground(String... params){
        	// Shows the indeterminate progress indicator through onProgressUpdate.
        	publishProgress(true);
        	String result = null;
        	HttpGet hg = new HttpGet(params[0]);
        	DefaultHttpClient client = new DefaultHttpClient();
        	try {
        		HttpResponse httpResponse = client.execute(hg);
        		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = httpResponse.getEntity();
                    result = EntityUtils.toString(entity,"GBK");	
                }
        		else {
        			runOnUiThread(mNoServerToast);
        		}
        	} catch (Exception e) {
        		runOnUiThread(mNoServerToast);
        	} finally {
        		// Each request uses its own client and shuts its connections down afterwards.
        		client.getConnectionManager().shutdown();
        	}
            return result;
        }
                
        @Override
        protected void onProgressUpdate(Boolean... progress) {
        	setProgressBarIndeterminateVisibility(progress[0]);
        }
        
        @Override
        protected void onPostExecute(String html) {
        	publishProgress(false);
        	// Ignores failed requests and every reply after the first handled one.
        	if (html==null||alertisopen) return;
        	alertisopen = true;
        	// Resets the search state and restarts the chain from server row 0; only columns 0 to
        	// 5 are cleared, since column 6 is written whenever a row is added.
        	rest_cnt = parse(html);
        	{
        		bLocalRestListFull = false;
        		local_index = 0;
        		request_page_no = 0;
        		ExistRestList.clear();
        		for(int i=0;i<200;i++)
            	{
            		for(int j=0;j<6;j++)
            		LocalRestList[i][j] = "";
            	}	
           	    RequestRest(request_page_no);
        	}
        }
        
        // 每条记录形如 "value:...<br/>"，字段之间以制表符分隔
        public int parse(String html)
		{
			// Fills at most 200 rows; each "value:...<br/>" match is split on runs of tabs.
			int count = 0;
			Pattern p = Pattern.compile("value:(.*?)<br/>");
			Matcher m = p.matcher(html);
			while (count < RestaurantInfo.length && m.find()) {
				String strtemp = m.group(1);
				String [] words = strtemp.split("\\t+");
				// Rows with fewer than 10 fields are skipped without advancing count, so the next
				// match reuses the row.
				if (words.length < RestaurantInfo[count].length)
					continue;
				for(int j=0;j<10;j++)
				{
					RestaurantInfo[count][j] = words[j];  
				}
				// The phone loses a leading "010-" and is cut to 8 characters: "010-12345678-9"
				// becomes "12345678".
				if(words[3].startsWith("010-"))
					words[3] = words[3].substring(4);
				if(words[3].length()>=8)
					RestaurantInfo[count][3] = words[3].substring(0, 8);
				count++;
			}
			return count;
		}
    }
	
    /**
     * The map shows no route by default.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
}
