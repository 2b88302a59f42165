/*
 * Shows a map centred on the device location, searches for places near that location, and lets the
 * user draw lines, text and symbols over the map before sending a screenshot through a share
 * intent. onCreate starts the application's shared map manager, adds a location overlay and a
 * label overlay, wires the toolbars, and sets up a location listener and a place-search listener;
 * onResume and onPause start and stop location updates and the manager. Editing state is held
 * behind EditModeBase's static methods: toolbar buttons enter and exit modes, the label overlay
 * passes touches to the current mode and draws it on each frame, and invalidating the map view
 * triggers that redraw. Both share buttons call GetandSaveCurrentImage and then SendMMS, because
 * the second reads the file URI the first stores in a field.
 */
package com.melsavio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.PoiOverlay;
import com.melsavio.R;
import com.melsavio.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MapShare extends MapActivity {
	static ArrayList<GeoPoint> rest_pt = new ArrayList<GeoPoint>();
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it with a search bound to
	 * that activity's listener, and the search button reads it at click time.
	 */
	static MKSearch mSearch = null;
	
	/**
	 * Kept as fields so the overlay's touch handler and the mode buttons can enable, disable or
	 * recolour them after the toolbars are built.
	 */
	private Button mBtnEditDrawLineCancelLast;
	private Button mBtnEditDrawLineColor;

	private View mEditDrawTextPanel;
	private Button mBtnEditDrawTextCancelLast;

	private Button mBtnEditDrawSymbolCancelLast;
	
	/**
	 * These panels are passed in pairs to the mode constructors: the toolbar the starting button
	 * sits on, then the toolbar for the new mode.
	 */
	private View mToolbarShare;
	private View mToolbarEdit;
	private View mToolbarDrawLine;
	private View mToolbarDrawText;
	private View mToolbarDrawSymbol;
	
	MapView mMapView = null;
	public Context mContext = this;
	GeoPoint touch_point = null;
	/**
	 * One-shot flag: only the first location fix moves the map.
	 */
	boolean bFirstTimeLocationChanged = true;
	ArrayList<MKPoiInfo> ExistRestList = new ArrayList<MKPoiInfo>();
	
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;
	MyLabelOverlay mylabeloverlay = null;
	
	/**
	 * Last fix in degrees; both stay 0 until the first fix arrives, so a search made earlier is
	 * centred on 0,0.
	 */
	double lat = 0, lon = 0;
	Button bt_search = null;
	EditText edittext_share = null;
	String mmsurl = "";
	String share_msg = "";
	/**
	 * One-shot flag for the initial zoom, cleared on the first non-null fix together with
	 * bFirstTimeLocationChanged.
	 */
	boolean init = true;
	int curr_index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapshare);

		// 初始化地图
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		// The map manager lives on the application and is created and initialised only once, then
		// reused by later creations; start is still called every time.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,
					new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();

		super.initMapActivity(app.mBMapMan);
		
		mMapView = (MapView) findViewById(R.id.bmapshare);
		// While editing, events with two or more pointers are consumed here, so the map view never
		// receives them and cannot zoom under the annotation; single-pointer events fall through
		// to the overlays.
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.e("onTouchEventOverlay_Map", "action="+event.getAction()+", points="+event.getPointerCount());

				if (EditModeBase.isEditing()) {
					if (event.getPointerCount() > 1) {
						return true;
					}
				}
				
				return false;
			}
		});
				
		// Added before the label overlay, so it comes first in the overlay list.
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
        // 添加定位图层
        mMapView.getOverlays().add(mLocationOverlay);
		
		// The pin is only the required default marker; this overlay has no items and serves to
		// draw the edit modes and receive touches.
		mylabeloverlay = new MyLabelOverlay(this.getResources().getDrawable(
				R.drawable.pin));
        mMapView.getOverlays().add(mylabeloverlay);

        initToolbar();
        
		bt_search = (Button)findViewById(R.id.bt_share_search);
		edittext_share = (EditText)findViewById(R.id.EditText_Share);

		// 搜索Poi
		bt_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String rest = edittext_share.getText().toString();
				// Empty input is ignored and no search is sent.
				if (rest.length() > 0)
				{
					// Degrees become integer microdegrees for GeoPoint, e.g. latitude 31.2304
					// gives 31230400; 30000 is the search radius argument.
					mSearch.poiSearchNearBy(rest, new GeoPoint((int) (lat*1E6), (int) (lon*1E6)),
			                30000);
				}
			}
		});

		// 定位监听器
		mLocationListener = new LocationListener ()
		{
			@Override
			public void onLocationChanged(Location location) {
				// A null fix is ignored, leaving lat and lon at their last values.
				if (location != null) {
					lat = location.getLatitude();
					lon = location.getLongitude();
					GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6),
							(int) (location.getLongitude() * 1e6));
						if (bFirstTimeLocationChanged) {
							mMapView.getController().animateTo(pt);
							bFirstTimeLocationChanged = false;
						}
						
						if (init)
						{
							mMapView.getController().setZoom(15);
							init = false;
						}
				}
			}
		};
		
		// 百度地图Poi搜索
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int iError){
				if (res == null)
				{
					return;
				}
				
				ArrayList<MKPoiInfo> pois = res.getAllPoi();
				
				// The list holds only the latest search; null entries from the result are skipped.
				ExistRestList.clear();
				
	            for (int i = 0; i < pois.size(); i++) {
	            	MKPoiInfo poi = pois.get(i);
	            
	            	if (poi != null){    
	                    ExistRestList.add(poi);
	            	}
	            }
	            
	            // Only the first result is animated to.
	            if (!ExistRestList.isEmpty() && ExistRestList.get(0) != null)
	            {
	            	mMapView.getController().animateTo(ExistRestList.get(0).pt);
	            }
	            
	            // Each search adds a new overlay to the map; overlays from earlier searches stay
	            // in the list.
	            PoiOverlay poioverlay = new PoiOverlay(MapShare.this, mMapView);
	            poioverlay.setData(res.getAllPoi());
	            mMapView.getOverlays().add(poioverlay);
	            mMapView.invalidate();
	           
			}
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int iError) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int iError) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int iError) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int iError) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}
		});
	}
	
	/**
	 * Returns the current time in epoch milliseconds as decimal text, used to make each screenshot
	 * file name unique; "default" is returned only if the Date is null.
	 */
	private String getCurTimeString()
	{  
	    Calendar c = Calendar.getInstance();  
	    Date d = c.getTime();    
	      
	    String point = "default";  
	      
	    if(d!=null)
	    {
	      point = Long.toString(d.getTime());  
	    }
	    return point; 	 
	}
	
	/**
	 * Captures the map view's drawing cache, which includes the overlays and therefore the
	 * annotations, and writes it as a PNG under DCIM/Camera on external storage.
	 */
	private void GetandSaveCurrentImage()
	{
	    //1.构建Bitmap  
	    WindowManager windowManager = getWindowManager();  
	    Display display = windowManager.getDefaultDisplay();  
	    int w = display.getWidth();  
	    int h = display.getHeight();  
	      
	    // The cache must be enabled before getDrawingCache returns a bitmap; it is turned off
	    // again on both the success and the failure path.
	    mMapView.setDrawingCacheEnabled(true);
	    Bitmap Bmp = mMapView.getDrawingCache();
	      
	    try {  
	        //获取手机SD卡的根目录  
	        String SavePath = getSDCardPath()+"/DCIM/Camera"; 
	      
	        //2.保存文件  
	        File path = new File(SavePath);  
	        // The timestamp keeps successive captures from overwriting each other.
	        String filename = "/Screen_" + getCurTimeString() + ".png";  
	        String filepath = SavePath + filename;
	        // mmsurl is set before the file is written. SendMMS reads it, so the capture must
	        // always run first, as both share buttons do. A failed capture clears it, and SendMMS
	        // then sends nothing.
	        mmsurl = "file:///sdcard/DCIM/Camera" + filename;
	        
	        Utility.logD("GetandSaveCurrentImage: path="+filepath); 
	      
	        File file = new File(filepath);  
	          
	        // Creates the directory chain when it is missing, so a first run on a fresh card still
	        // succeeds.
	        if(!path.exists())  
	        {  
	            path.mkdirs();  
	        }  
	          
	        if(!file.exists())  
	        {  
	            file.createNewFile();  
	        }  
	        FileOutputStream fos = new FileOutputStream(file);  
	          
	        if(null != fos)  
	        {  
	            try {
	                // PNG is lossless, so the quality value 90 has no effect on the output.
	                Bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);  
	                fos.flush();  
	            } finally {
	                fos.close(); 
	            }
	        }
	      
	        mMapView.setDrawingCacheEnabled(false);
	    }catch (Exception e) {  
	        mMapView.setDrawingCacheEnabled(false);
	        mmsurl = "";
	        e.printStackTrace();  
	    }
	}
	  
	/**
	 * Returns the external storage root as a string when the state reports it mounted.
	 */
	private String getSDCardPath()
	{  
	    File sdcardDir = null;  
	    //判断SDCard是否存在  
	    boolean sdcardExist = Environment.getExternalStorageState()   
	                        .equals(Environment.MEDIA_MOUNTED);   
	    if(sdcardExist)
	    {                               
	      sdcardDir = Environment.getExternalStorageDirectory();  
	    }
	      
	    return sdcardDir.toString();   
	}  
	
	/**
	 * Sends the saved image with ACTION_SEND and an image MIME type; the empty-URI check means a
	 * failed capture starts no activity.
	 */
	private void SendMMS()
	{
        if (mmsurl.length() == 0)
        	return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("subject","主题");
        intent.putExtra("sms_body", "内容");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mmsurl));
        intent.setType("image/*");
        startActivity(intent);
	}
	
    /**
     * Undoes onResume: stops location updates, the location and compass display, and the shared
     * manager while the activity is not in front.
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
        // Each resume registers the same listener instance that onPause removes, so updates never
        // stack up.
        BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();

        app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableCompass();
        app.mBMapMan.start();
        
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// The edit state lives behind EditModeBase's static methods, so it outlives this activity
    	// unless it is cleared here.
    	super.onDestroy();

    	EditModeBase.quitAll();
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * An item-less overlay (size 0, createItem returns null) used as a drawing surface for the
     * edit modes and as the touch handler that feeds them.
     */
    class MyLabelOverlay extends ItemizedOverlay{
        private Drawable marker;
        boolean mIsPopulated = false;

        public MyLabelOverlay(Drawable defaultMarker) {
            super(defaultMarker);
        }
        
    	@Override
    	public boolean draw (Canvas canvas, MapView mapView, boolean shadow, long when) {
    		// populate is run once, on the first draw; with size 0 it adds no items.
    		if (!mIsPopulated) {
    			populate();
    			mIsPopulated = true;
    		}
    		
            Paint paint = new Paint(); 
            paint.setAntiAlias(true); 
            
            // The watermark and mode drawings appear only while a mode is active; otherwise only
            // the base overlay draw runs.
            if (EditModeBase.isEditing()) {
                EditModeBase.drawWatermark(MapShare.this, paint);
                EditModeBase.drawModes(canvas, paint);
            }
            
    		super.draw(canvas, mapView, shadow);
    		return true;
    	}

        @Override
        protected OverlayItem createItem(int i) {
            return null;
        }
        
        @Override
        public int size() {
            return( 0 );
        }
        
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.e("onTouchEventOverlay", "action="+e.getAction()+", points="+e.getPointerCount());

			// ACTION_DOWN starts a new stroke in line mode, or moves the text or symbol to the
			// finger; ACTION_MOVE extends the stroke or keeps moving the item.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				EditModeBase mode = EditModeBase.getCurrentMode();
				if (mode != null) {
					int nMode = mode.getMode();
					if (nMode == EditModeBase.MODE_EDIT_DRAW_LINE) {
						DrawLineMode drawLineMode = (DrawLineMode) mode;
						drawLineMode.newLine();
						drawLineMode.addPoint(new Point((int) e.getX(), (int) e.getY()));

						updateMapView();

						if (mBtnEditDrawLineCancelLast != null)
						mBtnEditDrawLineCancelLast.setEnabled(true);
					} else if (nMode == EditModeBase.MODE_EDIT_DRAW_TEXT) {
						DrawTextMode drawTextMode = (DrawTextMode) mode;
						drawTextMode.setCurLocation((int) e.getX(), (int) e.getY());
						// Cancel-last is enabled only once the mode reports something to undo.
						if (drawTextMode.canCancel()) {
							mBtnEditDrawTextCancelLast.setEnabled(true);
						}
						
						updateMapView();
					} else if (nMode == EditModeBase.MODE_EDIT_DRAW_SYMBOL) {
						DrawSymbolMode drawSymbolMode = (DrawSymbolMode) mode;
						drawSymbolMode.setCurLocation((int) e.getX(), (int) e.getY());
						if (drawSymbolMode.canCancel()) {
							mBtnEditDrawSymbolCancelLast.setEnabled(true);
						}
					
						updateMapView();
					}
				}
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				EditModeBase mode = EditModeBase.getCurrentMode();
				if (mode != null) {
					int nMode = mode.getMode();
					if (nMode == EditModeBase.MODE_EDIT_DRAW_LINE) {
						DrawLineMode drawLineMode = (DrawLineMode) mode;
						drawLineMode.addPoint(new Point((int) e.getX(), (int) e.getY()));

						updateMapView();

						if (mBtnEditDrawLineCancelLast != null)
						mBtnEditDrawLineCancelLast.setEnabled(true);
					} else if (nMode == EditModeBase.MODE_EDIT_DRAW_TEXT) {
						DrawTextMode drawTextMode = (DrawTextMode) mode;
						drawTextMode.setCurLocation((int) e.getX(), (int) e.getY());
						
						updateMapView();
					} else if (nMode == EditModeBase.MODE_EDIT_DRAW_SYMBOL) {
						DrawSymbolMode drawSymbolMode = (DrawSymbolMode) mode;
						drawSymbolMode.setCurLocation((int) e.getX(), (int) e.getY());

						updateMapView();
					}
				}
			}

			// Returning true while editing consumes the touch, so the map does not pan during
			// drawing; outside editing the map gets it.
			return EditModeBase.isEditing();
		}
    }

    /**
     * Invalidating makes the map redraw its overlays, which is how mode changes become visible.
     */
    private void updateMapView() {
    	mMapView.invalidate();
    }
    
    /**
     * The edit toolbar's listeners read fields set by the later init calls; that works because the
     * fields are read only on click, after all five calls have run.
     */
    private void initToolbar() {
    	initToolbarShare();

    	initToolbarEdit();
    	initToolbarDrawLine();
    	initToolbarDrawText();
    	initToolbarDrawSymbol();
    }
    
    private void initToolbarShare() {
    	mToolbarShare = findViewById(R.id.mapshare_toolbar_share);
    	
    	Button btnShare = (Button) mToolbarShare.findViewById(R.id.share_directly);
    	btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetandSaveCurrentImage();
				SendMMS();
			}
    	} );
    	
    	Button btnEditShare = (Button) mToolbarShare.findViewById(R.id.edit_then_share);
    	btnEditShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against the toolbars not having been found in the layout.
				if (mToolbarShare == null || mToolbarEdit == null) {
					return;
				}
				
				EditMode mode = new EditMode(mToolbarShare, mToolbarEdit);
				if (mode != null) {
					// The cache is sized to the map view as laid out now; before layout these
					// sizes are 0.
					int w = mMapView.getWidth();
					int h = mMapView.getHeight();
					mode.prepareCache(w, h);
					EditModeBase.enterMode(mode);
					updateMapView();
				}
			}
    	} );
    }
    
    private void initToolbarEdit() {
    	mToolbarEdit = findViewById(R.id.mapshare_toolbar_edit);
    	// The edit toolbar starts disabled; it is shown through the mode objects it is passed to.
    	mToolbarEdit.setEnabled(false);
    	
    	Button btnEditCancel = (Button) mToolbarEdit.findViewById(R.id.edit_cancel);
    	btnEditCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase.exitCurrentMode();
				updateMapView();
			}
    	} );
    	
    	Button btnEditDrawLine = (Button) mToolbarEdit.findViewById(R.id.edit_drawLine);
    	btnEditDrawLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase mode = new DrawLineMode(mToolbarEdit, mToolbarDrawLine);
				// A freshly entered line mode has no strokes, so cancel-last starts disabled.
				mBtnEditDrawLineCancelLast.setEnabled(false);
				
				if (mode != null) {
					EditModeBase.enterMode(mode);
				}
				// The colour is read from DrawLineMode's static state, so the choice carries over
				// between line sessions.
				mBtnEditDrawLineColor.setBackgroundColor(DrawLineMode.getCurColor());
			}
    	} );

    	Button btnEditDrawText = (Button) mToolbarEdit.findViewById(R.id.edit_drawText);
    	btnEditDrawText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase mode = new DrawTextMode(mToolbarEdit, mToolbarDrawText);
				mBtnEditDrawTextCancelLast.setEnabled(false);
				
				if (mode != null) {
					EditModeBase.enterMode(mode);
					// Shows the text input panel and clears any text left from a previous session.
					mEditDrawTextPanel.setVisibility(View.VISIBLE);
					EditText txtEditDrawText = (EditText) findViewById(R.id.mapshare_drawtext_text);
					txtEditDrawText.setText("");
				}
			}
    	} );

    	Button btnEditDrawSymbol = (Button) mToolbarEdit.findViewById(R.id.edit_drawSymbol);
    	btnEditDrawSymbol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawSymbolMode mode = new DrawSymbolMode(mToolbarEdit, mToolbarDrawSymbol);
				mBtnEditDrawSymbolCancelLast.setEnabled(false);
				
				if (mode != null) {
					// Symbol resources are loaded before the mode becomes current, so the first
					// touch can place a symbol.
					mode.prepareSymbolRes(MapShare.this);
					EditModeBase.enterMode(mode);
				}
			}
    	} );

    	Button btnEditShare = (Button) mToolbarEdit.findViewById(R.id.edit_share);
    	btnEditShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetandSaveCurrentImage();
				SendMMS();
			}
    	} );
    }
    
    private void initToolbarDrawLine() {
    	mToolbarDrawLine = findViewById(R.id.mapshare_toolbar_drawLine);
    	
    	Button btnEditDrawLineCancel = (Button) mToolbarDrawLine.findViewById(R.id.drawLine_cancel);
    	btnEditDrawLineCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase.exitCurrentMode();
				updateMapView();
			}
    	} );
    	
    	mBtnEditDrawLineCancelLast = (Button) mToolbarDrawLine.findViewById(R.id.drawLine_cancelLast);
    	// Undoes one stroke when possible, then disables itself once nothing is left to undo.
    	mBtnEditDrawLineCancelLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawLineMode mode = (DrawLineMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					if (mode.canCancel()) {
						mode.cancelLast();
					}
					if (!mode.canCancel()) {
						v.setEnabled(false);
					}
			
					updateMapView();
				}
			}
    	} );

    	mBtnEditDrawLineColor = (Button) mToolbarDrawLine.findViewById(R.id.drawLine_newColor);
    	// Shows the current colour when the toolbar is built, before any line mode is entered.
    	mBtnEditDrawLineColor.setBackgroundColor(DrawLineMode.getCurColor());
    	mBtnEditDrawLineColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Advances to the next colour and shows it on the button.
				int color = DrawLineMode.getNextColor();
				v.setBackgroundColor(color);
			}
    	} );

    	Button btnEditDrawLineOk = (Button) mToolbarDrawLine.findViewById(R.id.drawLine_ok);
    	btnEditDrawLineOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// drawCache runs before exiting, so the strokes are kept on the cache rather than
				// lost with the mode.
				DrawLineMode mode = (DrawLineMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.drawCache();
				}
				
				EditModeBase.exitCurrentMode();
				updateMapView();
			}
    	} );

    }
   
    private void initToolbarDrawSymbol() {
    	mToolbarDrawSymbol = findViewById(R.id.mapshare_toolbar_drawSymbol);
    	
    	Button btnEditDrawSymbolCancel = (Button) mToolbarDrawSymbol.findViewById(R.id.drawSymbol_cancel);
    	btnEditDrawSymbolCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase.exitCurrentMode();
				updateMapView();
			}
    	} );
    	
    	mBtnEditDrawSymbolCancelLast = (Button) mToolbarDrawSymbol.findViewById(R.id.drawSymbol_cancelLast);
    	// Same undo pattern as the line toolbar: undo one symbol, disable when none remain.
    	mBtnEditDrawSymbolCancelLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawSymbolMode mode = (DrawSymbolMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					if (mode.canCancel()) {
						mode.cancelLast();
					}
					if (!mode.canCancel()) {
						v.setEnabled(false);
					}
			
					updateMapView();
				}
			}
    	} );

    	Button btnDrawNewSymbol = (Button) mToolbarDrawSymbol.findViewById(R.id.drawSymbol_newSymbol);
    	btnDrawNewSymbol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts another symbol in the current mode without leaving it.
				DrawSymbolMode mode = (DrawSymbolMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.newSymbol();
				}
			}
    	} );
    	
    	Button btnEditDrawSymbolOk = (Button) mToolbarDrawSymbol.findViewById(R.id.drawSymbol_ok);
    	btnEditDrawSymbolOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the placed symbols to the cache before leaving the mode.
				DrawSymbolMode mode = (DrawSymbolMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.drawCache();
				}
				
				EditModeBase.exitCurrentMode();
				updateMapView();
			}
    	} );
    }

    private void initToolbarDrawText() {
    	mToolbarDrawText = findViewById(R.id.mapshare_toolbar_drawText);
    	
    	Button btnEditDrawTextCancel = (Button) mToolbarDrawText.findViewById(R.id.drawText_cancel);
    	btnEditDrawTextCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditModeBase.exitCurrentMode();
				// Leaving text mode also hides the input panel that entering it showed.
				mEditDrawTextPanel.setVisibility(View.GONE);
				updateMapView();
			}
    	} );
    	
    	mBtnEditDrawTextCancelLast = (Button) mToolbarDrawText.findViewById(R.id.drawText_cancelLast);
    	mBtnEditDrawTextCancelLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same undo pattern as the other toolbars, applied to text items.
				DrawTextMode mode = (DrawTextMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					if (mode.canCancel()) {
						mode.cancelLast();
					}
					if (!mode.canCancel()) {
						v.setEnabled(false);
					}
					EditText txtEditDrawText = (EditText) findViewById(R.id.mapshare_drawtext_text);
					// Clearing the field fires the watcher below, which sets the mode's current
					// text to empty.
					txtEditDrawText.setText("");
				
					updateMapView();
				}
			}
    	} );

    	Button btnEditDrawNewText = (Button) mToolbarDrawText.findViewById(R.id.drawText_newText);
    	btnEditDrawNewText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the input panel, then takes the typed text and starts a new text item with
				// it.
				mEditDrawTextPanel.setVisibility(View.VISIBLE);
				
				EditText txtEditDrawText = (EditText) findViewById(R.id.mapshare_drawtext_text);
				// The text is read before clearing, because setText("") fires the watcher, which
				// blanks the mode's current text; setCurText below restores it before newText.
				String text = txtEditDrawText.getText().toString();
				txtEditDrawText.setText("");
				
				DrawTextMode mode = (DrawTextMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.setCurText(text);
					mode.newText();
					if (mode.canCancel()) {
						mBtnEditDrawTextCancelLast.setEnabled(true);
					}
				}
			}
    	} );

    	mEditDrawTextPanel = findViewById(R.id.mapshare_drawtext_textpanel);
		EditText txtEditDrawText = (EditText) findViewById(R.id.mapshare_drawtext_text);
		txtEditDrawText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				DrawTextMode mode = (DrawTextMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.setCurText(s.toString());
					if (mode.canCancel()) {
						mBtnEditDrawTextCancelLast.setEnabled(true);
					}
					updateMapView();
				}
			}
		} );

    	Button btnEditDrawTextOk = (Button) mToolbarDrawText.findViewById(R.id.drawText_ok);
    	btnEditDrawTextOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the text items to the cache, exits the mode and hides the input panel.
				DrawTextMode mode = (DrawTextMode) EditModeBase.getCurrentMode();
				if (mode != null) {
					mode.drawCache();
				}
				
				EditModeBase.exitCurrentMode();
				mEditDrawTextPanel.setVisibility(View.GONE);
				updateMapView();
			}
    	} );
    }

}
