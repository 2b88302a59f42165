/*
 * Shows a cube of 54 touchable block faces, six sides of nine cells, in a translucent GL view and
 * launches an activity when one of four bound faces is tapped. Touch events on the UI thread set
 * flags and the down point in CubeRenderer and request a frame. onDrawFrame on the GL thread then
 * draws the cube into an FBO, reads the pixel under the down point, matches its colour to a face,
 * swaps in a highlighted side texture and calls the listener, before drawing the visible cube.
 * Dragging rotates the cube along one locked axis instead and cancels the selection.
 * onSurfaceCreated must build the textures and picking colours, and onSurfaceChanged the FBO,
 * before any picking can happen.
 */
package com.melsavio.mc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melsavio.R;
import com.melsavio.activity.AdviceActivity;
import com.melsavio.activity.Coupon;
import com.melsavio.activity.LocationOverlay;
import com.melsavio.activity.MCMainActivity;
import com.melsavio.activity.MapShare;
import com.melsavio.mc.Cube.ROTATE_DIRECTION_2D;
import com.melsavio.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The outer view owns the FBO, the surface height and the picking-done flag, and the inner
 * renderer reads and writes them directly from the GL thread.
 */
public class MCView extends GLSurfaceView {
	/**
	 * Callbacks for the picked face: onLongClick gets the face's info string resource, and
	 * onRestore is called when the picked face has no info, when the finger lifts, or when a drag
	 * starts.
	 */
	public interface OnMCLongClickListener {
			
			public void onLongClick( int infoResId );
			public void onRestore();
		}
	
	/**
	 * Binds face ids 0, 3, 6 and 8 to an activity each, with a symbol drawable and an info string,
	 * and then configures the surface. The context must be an MCMainActivity, because every
	 * command casts it when run. The EGL config chooser has to be set before setRenderer, and the
	 * render mode after it, as GLSurfaceView requires.
	 */
	public MCView( Context context ) {
		super( context );
		
		Utility.logD( "MCView(context): constructed!" );
		
		mRenderer = new CubeRenderer( context );
		final Context myContext = context;
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : LocationOverlay");
																		intent.setClass( (MCMainActivity)myContext, LocationOverlay.class );
																		myContext.startActivity(intent);
																	} }
								 , R.drawable.food, 0, R.string.info_food);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : MapShare");
																		intent.setClass( (MCMainActivity)myContext, MapShare.class );
																		myContext.startActivity(intent);
																	} }
							 , R.drawable.mapshare, 3, R.string.info_mapshare);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : Coupon");
																		intent.setClass( (MCMainActivity)myContext, Coupon.class );
																		myContext.startActivity(intent);
																	} }
								 , R.drawable.hui, 6, R.string.info_youhui);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : AdviceActivity");
																		intent.setClass( (MCMainActivity)myContext, AdviceActivity.class );
																		myContext.startActivity(intent);
																	} }
					, R.drawable.advice, 8, R.string.info_feedback);
		
		// RGBA 8888 with a 16-bit depth buffer and a translucent holder let the cleared
		// background, with alpha 0, show through over other views.
		setZOrderOnTop( true );
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        
        setRenderer( mRenderer );
        getHolder().setFormat( PixelFormat.TRANSLUCENT );
		setRenderMode( RENDERMODE_WHEN_DIRTY );
		
		
	}//END: public MCView( Context context ) 
	
	/**
	 * Layout-inflation counterpart of the single-argument constructor, with the same four bindings
	 * and surface setup; the two must be kept in step.
	 */
	public MCView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		
		Utility.logD( "MCView(context): constructed!" );
		
		mRenderer = new CubeRenderer( context );
		final Context myContext = context;
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : LocationOverlay");
																		intent.setClass( (MCMainActivity)myContext, LocationOverlay.class );
																		myContext.startActivity(intent);
																	} }
								 , R.drawable.food, 0, R.string.info_food);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : MapShare");
																		intent.setClass( (MCMainActivity)myContext, MapShare.class );
																		myContext.startActivity(intent);
																	} }
							 , R.drawable.mapshare, 3, R.string.info_mapshare);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : Coupon");
																		intent.setClass( (MCMainActivity)myContext, Coupon.class );
																		myContext.startActivity(intent);
																	} }
								 , R.drawable.hui, 6, R.string.info_youhui);
		
		mRenderer.setCubeCommand(new Command() { public void run() 	{ 
																		Intent intent = new Intent();
																		Utility.logD("Command : AdviceActivity");
																		intent.setClass( (MCMainActivity)myContext, AdviceActivity.class );
																		myContext.startActivity(intent);
																	} }
					, R.drawable.advice, 8, R.string.info_feedback);
		
		setZOrderOnTop( true );
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        
        setRenderer( mRenderer );
        getHolder().setFormat( PixelFormat.TRANSLUCENT );
		setRenderMode( RENDERMODE_WHEN_DIRTY );
	}//END: public MCView( Context context, AttributeSet attrs ) 
	
	/**
	 * Only the redraw has an effect, since the renderer's trackball handler changes no state.
	 */
	@Override public boolean onTrackballEvent( MotionEvent e ) {
		Utility.logD("onTrackballEvent: e=" + e.toString() );
		mRenderer.onTrackballEvent( e.getX(), e.getY() );
		requestRender();
		return( true );
	}//END: public boolean onTrackballEvent( MotionEvent e )
	
	/**
	 * MOVE sends the offset from the previous event, DOWN starts a selection at the touch point,
	 * and UP confirms it. The previous position is stored after every action, so a move that
	 * follows a DOWN measures from the down point. For example, previous (100,200) and now
	 * (130,205) give dx=30 and dy=5.
	 */
	@Override public boolean onTouchEvent( MotionEvent e ) {
		float x = e.getX();
		float y = e.getY();
		
		switch( e.getAction() ) {
			case MotionEvent.ACTION_MOVE: {
				Utility.logD("onTouchEvent, ACTION_MOVE(" + e.getX() + ", " + e.getY() );
				float dx = x - mPreviousX;
				float dy = y - mPreviousY;
				
				mRenderer.onTouchEvent_Move( dx, dy );
				
				requestRender(); 
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				Utility.logD("onTouchEvent, ACTION_DOWN(" + e.getX() + ", " + e.getY() );
				// Read on the GL thread in onDrawFrame as the point at which the FBO pixel is
				// sampled.
				mRenderer.mDownX = x;
				mRenderer.mDownY = y;
				
				mRenderer.onBlockSelected();
				requestRender();
				break;
			}
			case MotionEvent.ACTION_UP: {
				Utility.logD("onTouchEvent, ACTION_UP(" + e.getX() + ", " + e.getY() );
				mRenderer.onBlockFocused(); 
				requestRender();
				break;
			}
		}//END: switch( e.getAction() )
		
		mPreviousX = x;
		mPreviousY = y;
		
		return( true );
	}//END: public boolean onTouchEvent( MotionEvent e ) 
	
    /**
     * Runs the GL callbacks on the GL thread, while the touch methods are called from the UI
     * thread. It owns the Cube and draws it twice per frame when an FBO exists.
     */
    private class CubeRenderer implements Renderer {
    	public CubeRenderer( Context context ) {
    		mContext = context;
    		
    		mCube = new Cube();
    	}//END: public CubeRenderer( Context context ) 
    	
		@Override
		public void onDrawFrame( GL10 gl ) {
			Utility.logD("CubeRenderer.onDrawFrame: mCurRotateDirection2D=" + mCube.getCurAxis() + "; mAngleInc=" + mCube.mAngleInc );
			
			// Without an FBO there is no picking and no highlight handling; only the visible cube
			// is drawn.
			if( fbo != null ) {
				fbo.switchToFBO( gl );
				
				mCube.draw( gl, fbo.isActive() );
				
				// Focus implies selection, because onBlockFocused sets focus only while selected.
				// So this picks on every frame from touch-down until a drag clears both. Otherwise
				// it restores any highlighted side.
				if( isBlockFocused() | isBlockSelected() ) {
					if( gl instanceof GL11 ) {
						/* picking reads back pixels, which needs GL11 */
						findSelectedAndSetTexture( (GL11)gl, mDownX, mDownY, null );
					}
				}
				else {
					resetCubeTexture( gl );
				}
					
				fbo.resetFBO( gl );
			}
			
			// The visible pass, drawn after the FBO is unbound so that it reaches the screen.
			mCube.draw( gl, false );
		}

		@Override
		public void onSurfaceChanged( GL10 gl, int width, int height ) {
			Utility.logD("CubeRenderer.onSurfaceChanged: width=" + width + ", height=" + height );

			// Stored as the full surface height, not the viewport height, because glReadPixels
			// takes window coordinates whose origin is at the bottom.
			mScreenHeight = height;
			
			// Created at the size of the first surface of each context, and again when the surface
			// outgrows it.
			if( fbo == null || fbo.getWidth() < width || fbo.getHeight() < height ) {
				Utility.logD( "fbo Created!" );
				fbo = FBO.createFBO( gl, width, height, 0 );
				if( fbo == null ) {
					Utility.logD( "fbo Created failed!" );
				}
			}
			
			int x = 0;
			int y = 0;
			
			int w = width;
			int h = height;
			
			// Centres a square viewport on the longer axis. For 480x800 it gives w=h=480 and
			// y=160. For 800x480 it gives w=h=480 and x=160.
			if( height > width ) {
				w = h = width;
				y = ( height - width ) / 2;
			}
			else { /* width >= height */ 
				w = h = height;
				x = ( width - height ) / 2;
			}
			
	        gl.glViewport( x, y, w, h );
	        
	        gl.glClearColor( 0, 0, 0, 0 );
	        
	         
	        // width/width is 1 for any non-zero width, so the frustum is square, which matches the
	        // square viewport.
	        float ratio = (float) width / width;
	        
	        gl.glMatrixMode( GL10.GL_PROJECTION );
	        gl.glLoadIdentity();
	        gl.glFrustumf( -ratio, ratio, -1, 1, -1, 10 );
		}

		@Override
		public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
			Utility.logD("CubeRenderer.onSurfaceCreated: EGLConfig=" + config.toString() );
			
			// Textures are built here because the GL context is current. They are built again
			// whenever the surface is recreated, since a new context holds no textures. The old
			// context's FBO and highlight are dropped; onSurfaceChanged builds the FBO anew.
			fbo = null;
			// Set to -1 so that resetCubeTexture does not delete or restore texture ids that
			// belonged to the previous context.
			mCube.mBackup_sideId = -1;
			loadDefaultTexture( gl );
			loadFBOTexture(gl );
			
			gl.glDisable( GL10.GL_DITHER );
	        gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST );
	        gl.glEnable( GL10.GL_CULL_FACE );
	        gl.glShadeModel( GL10.GL_SMOOTH );
	        gl.glEnable( GL10.GL_DEPTH_TEST );
	        gl.glMatrixMode( GL10.GL_MODELVIEW );
		}//END: onSurfaceCreated
		
		
		/**
		 * Scales each offset by 18, the same value as TRACKBALL_SCALE_FACTOR, and takes its
		 * magnitude. The results stay in locals, so no cube or renderer state changes.
		 */
		public void onTrackballEvent( float dx, float dy ) {
			float finalAngleX = 18.0f * dx;
			float finalAngleY = 18.0f * dy;
			
			finalAngleX = Math.abs( finalAngleX );
			finalAngleY= Math.abs( finalAngleY );
        }//END: public void onTrackballEvent( float dx, float dy ) 
		
		
		/**
		 * @brief rotate
		 * @param dx from left to right
		 * @param dy from up to bottom
		 */
		public void onTouchEvent_Move( float dx, float dy ) {
			
			// Offsets of 8 pixels or less on the dominant axis are ignored. For example, dx=30 and
			// dy=5 with no rotation in progress set the X axis and mAngleInc = 30/180 ≈ 0.167.
			float absX = Math.abs( dx );
			float absY = Math.abs( dy );
			
			/**
			 * angle_inc should be relevant to specific environment!!!
			 * such as: density of screen etc. 
			 */
			float TOUCH_SCALE_FACTOR = (1 / 180.0f);
			
			ROTATE_DIRECTION_2D direction = mCube.getCurAxis();
			boolean isRotated = false;
			
			
			// The first accepted move chooses the axis and restarts the increment from zero. After
			// that, onBlockMoved has started rotation, so moves along the other axis are dropped
			// until rotation completes.
			if( !mCube.isStartRotate() ) {
				mCube.mAngleInc = 0;
				
				if( absX >= absY && absX > 8 ) {
					mCube.mAngleInc += ( dx * TOUCH_SCALE_FACTOR );
					mCube.setCurAxis( ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X );
					isRotated = true;
				}
				else if( absX < absY && absY > 8 ) {
					mCube.mAngleInc += ( dy * TOUCH_SCALE_FACTOR );
					mCube.setCurAxis( ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_Y );
					isRotated = true;
				}
				
				if( isRotated ) mCube.initAngles();	
			}//END: if( !mCube.isStartRotate() )
			else {
				// The axis stays locked, so only moves whose dominant direction matches it add to
				// the angle.
				if( direction == ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X && absX >= absY && absX > 8 ) {
					mCube.mAngleInc += ( dx * TOUCH_SCALE_FACTOR );
					mCube.setCurAxis( ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X );
					isRotated = true;
				}
				else if( direction == ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_Y && absX < absY && absY > 8 ) {
					mCube.mAngleInc += ( dy * TOUCH_SCALE_FACTOR );
					mCube.setCurAxis( ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_Y );
					isRotated = true;
				}
			}//END: if( !mCube.isStartRotate() ) - else
			
			
			// Geometry is rebuilt from the new angle before onBlockMoved. onBlockMoved clears the
			// selection and starts rotation, and that is why later moves take the locked-axis
			// branch.
			if( isRotated ) {
				mCube.computePointCoordsFromAngle();
				
				mCube.buildVertices();
				
				onBlockMoved();
			}
		}//END: public void onTouchEvent_Move( float dx, float dy ) 
		
		
		/**
		 * Builds the six side textures, drawing each block's symbol into its cell.
		 * @param gl
		 */
		public void loadDefaultTexture( GL10 gl ) {
			Utility.logD("loadDefaultTexture." );
			final int[] drawableIds = { R.drawable.cube_front, R.drawable.cube_back, R.drawable.cube_left, R.drawable.cube_right, 
					R.drawable.cube_top, R.drawable.cube_bottom };
			
			// Each side's background and the symbols of its nine faces are composited into one
			// texture. Face ids are side*9+cell, and the cells are in column-major order.
			int[] textureIds = new int[6];
			for( int n = 0; n < 6; ++n ) {
				gl.glGenTextures( 1, textureIds, n );
				gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[n] );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
	        	gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
	        	// GL_REPLACE makes texels override the vertex colour, so the drawn colours are
	        	// exactly the bitmap colours. The picking textures rely on this too.
	        	gl.glTexEnvf( GL10.GL_TEXTURE_ENV,  GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );
	        	
	        	InputStream is = mContext.getResources().openRawResource( drawableIds[n] );
	            Bitmap bitmapTmp;
	            try {
	                bitmapTmp = BitmapFactory.decodeStream( is );
	            } finally {
	                try { is.close(); } catch(IOException e) { }
	            }
	            
	            Bitmap bmpTexture;
	            // A blank bitmap with the same size and config. The background is copied into it
	            // only once a symbol actually decodes.
	            bmpTexture = Bitmap.createBitmap( bitmapTmp.getWidth(), bitmapTmp.getHeight(), bitmapTmp.getConfig() );
	            Canvas canvas = new Canvas( bmpTexture );
	            Paint paint = new Paint();
	            
	            int nBlockFaceIdBase = n * 9;
	            int nBlockFaceIdInSide;
	            int i, xId, yId;
	            float x, y;
	            boolean isDraw = false;
	            float X_UNIT = bitmapTmp.getWidth() / 3.0f;
	            float Y_UNIT = bitmapTmp.getHeight() / 3.0f;
	            for( i = nBlockFaceIdBase; i < nBlockFaceIdBase + 9; ++i ) {
	            	// A symbol id of -1 marks a face with no symbol.
	            	if( mCube.mBlockFaces[i].mSymbolResId == -1 ) continue;
	            	
	            	is = mContext.getResources().openRawResource( mCube.mBlockFaces[i].mSymbolResId );
	            	
	            	Bitmap bmp;
		            try {
		                bmp = BitmapFactory.decodeStream( is );
		            } finally {
		                try { is.close(); } catch(IOException e) { }
		            }
		            
		            
		            if( bmp != null ) {
		            	/* draw 'bitmapTmp' to canvas 'bmpTexture' when we meet the first effective symbol!!! */
		    			if( !isDraw ) {
		    				canvas.drawBitmap( bitmapTmp, 0, 0, paint );
		    				Utility.logD("has symbols and draws."); 
		    				
		    				isDraw = true;
		    			}
		            	
		            	// This is i % 9. For example, face 14 gives cell 5, which is column 1
		            	// (xId) and row 2 (yId), so it is drawn at x=X_UNIT, y=2*Y_UNIT.
		            	nBlockFaceIdInSide = i - i / 9 * 9;
		            	xId = nBlockFaceIdInSide / 3;
		            	yId = nBlockFaceIdInSide - xId * 3;
		            	
		            	x = xId * X_UNIT;
		            	y = yId * Y_UNIT;
		            	
		            	/* make sure here is always ok */
		            	canvas.drawBitmap( bmp, new Rect( 0, 0, bmp.getWidth(), bmp.getHeight() ), 
		            			new Rect( (int)x, (int)y, (int)(x+X_UNIT), (int)(y+Y_UNIT) ), paint );
		            	
		            	bmp.recycle();
		            }
	            }//END: for( i = nBlockFaceIdBase; ... )
	            // With no symbols drawn, the undecorated background is uploaded directly.
	            // texImage2D copies the pixels, so the bitmaps can be recycled right after the
	            // upload.
	            if( isDraw ) {
	            	GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bmpTexture, 0 );
	            	bmpTexture.recycle();
	            }
	            else {
	            	bmpTexture = bitmapTmp;
	            	GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bmpTexture, 0 );
	            }
	            
	            bitmapTmp.recycle();
			}
			
			
			// These are static, so every Cube shares them. changeTexture and resetCubeTexture
			// later swap single slots for a highlight texture.
			Cube.mTextureID_front = textureIds[0];
			Cube.mTextureID_back = textureIds[1];
			Cube.mTextureID_left = textureIds[2];
			Cube.mTextureID_right = textureIds[3];
			Cube.mTextureID_top = textureIds[4];
			Cube.mTextureID_bottom = textureIds[5];
		}//END: public void loadDefaultTexture( GL10 gl ) 
		
		/**
		 * Builds the picking textures: every block face gets its own colour,
		 * which is later read back from the FBO to find the touched block.
		 */
		public void loadFBOTexture( GL10 gl ) {
			Utility.logD("loadFBOTexture." );
			// cube_front supplies only the size and config of the picking bitmaps; its pixels are
			// never drawn.
			int id = R.drawable.cube_front;
			InputStream is = mContext.getResources().openRawResource( id );
			Bitmap bitmapTmp;
            try {
                bitmapTmp = BitmapFactory.decodeStream( is );
            } finally {
                try { is.close(); } catch(IOException e) { }
            }
            Paint paint = new Paint();
            paint.setStyle( Paint.Style.FILL );
            
            int[] colorBase = new int[6];
            // Each side has a base colour and a channel that varies per cell. Sides 0-2 vary blue,
            // green and red over black, sides 3-4 vary blue and green over red, and side 5 varies
            // blue over yellow.
            colorBase[0] = 0xff000000;//argb 
            colorBase[1] = 0xff000000;
            colorBase[2] = 0xff000000;
            colorBase[3] = 0xffff0000;
            colorBase[4] = 0xffff0000;
            colorBase[5] = 0xffffff00;
            int[] colorBitShift = new int[6];
            colorBitShift[0] = 0;
            colorBitShift[1] = 8;
            colorBitShift[2] = 16;
            colorBitShift[3] = 0;
            colorBitShift[4] = 8;
            colorBitShift[5] = 0;
            
            float X_UNIT = bitmapTmp.getWidth() / 3.0f;
		    float Y_UNIT = bitmapTmp.getHeight() / 3.0f;
		    
		    int[] textureIds = new int[6];
		    int n;
		    float x, y;
		    int xCnt, yCnt;
		    int color, color_c;
		    int nBlockFaceIdBase;
		    
	    	for( n = 0; n < 6; ++n ) {
		    
		        Bitmap bmpTexture = Bitmap.createBitmap( bitmapTmp.getWidth(), bitmapTmp.getHeight(), bitmapTmp.getConfig() );
	            Canvas canvas = new Canvas( bmpTexture );
	            
	            nBlockFaceIdBase = n * 9;
	            color = colorBase[n];
	            // Starting at -19 makes the nine cells 8, 35, 62, ..., 224, which are 27 apart and
	            // stay below 256, so the reset to 0 is not reached.
	            color_c = -19;
	            x = y = 0;
	            
	            for( xCnt = 0; xCnt < 3; ++xCnt ) {
	            	for( yCnt = 0; yCnt < 3; ++yCnt ) {
	            		color_c += 27;
	                	if( color_c > 255 )
	                		color_c = 0;
	                	// Stored per face for findSelectedAndSetTexture to match against. For
	                	// example, side 1, cell 4 gives 116<<8 | 0xff000000 = 0xff007400 for face
	                	// 13.
	                	mCube.mBlockFaces[nBlockFaceIdBase].mIdFboColor = color_c << colorBitShift[n] | color;
	                	paint.setColor( color_c << colorBitShift[n] | color );
	                	// Cells are filled column by column with ++nBlockFaceIdBase, which is the
	                	// same column-major order as xId = cell/3 in the visible textures.
	                	canvas.drawRect( x, y, x + X_UNIT, y + Y_UNIT, paint );
	                	y += Y_UNIT;
	                	
	                	++nBlockFaceIdBase;
	            	}//END: for(int yCnt ... )
	            	
	            	y = 0;
	            	x += X_UNIT;
	            }//END: for(int xCnt ...) 
	            
	            gl.glGenTextures( 1, textureIds, n );
				gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[n] );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
	        	gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
	        	gl.glTexEnvf( GL10.GL_TEXTURE_ENV,  GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );
	        	
	        	GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bmpTexture, 0 );
	        	
	            bmpTexture.recycle();
	    	}
	    	
	    	bitmapTmp.recycle(); 
		    
	    	Cube.mFBOTextureID_front = textureIds[0];
			Cube.mFBOTextureID_back = textureIds[1];
			Cube.mFBOTextureID_left = textureIds[2];
			Cube.mFBOTextureID_right = textureIds[3];
			Cube.mFBOTextureID_top = textureIds[4];
			Cube.mFBOTextureID_bottom = textureIds[5];
		}//END: public void loadFBOTexture( GL10 gl ) 
		
		/**
		 * Puts back the side texture saved by changeTexture and deletes the highlight texture. An
		 * mBackup_sideId of -1 means no side is highlighted.
		 */
		void resetCubeTexture( GL10 gl ) {
	        if( mCube.mBackup_sideId != -1 ) {
	        	// The highlight texture is deleted first, and the side's slot then gets back the
	        	// texture saved when the highlight was applied.
	        	gl.glDeleteTextures( 1, new int[] { mCube.mHighlight_textureId }, 0 );
	        	switch( mCube.mBackup_sideId ) {
	        		case 0: Cube.mTextureID_front	= mCube.mBackup_textureId; break;
	        		case 1: Cube.mTextureID_back	= mCube.mBackup_textureId; break;
	        		case 2: Cube.mTextureID_left	= mCube.mBackup_textureId; break;
	        		case 3: Cube.mTextureID_right	= mCube.mBackup_textureId; break;
	        		case 4: Cube.mTextureID_top		= mCube.mBackup_textureId; break;
	        		case 5: Cube.mTextureID_bottom	= mCube.mBackup_textureId; break;
	        	}
	        	
	        	// Both are cleared, so a second call does nothing until changeTexture saves a side
	        	// again.
	        	mCube.mBackup_sideId = -1;
	        	mCube.mBackup_textureId = -1;
	        }//END: if( mCube.mBackup_sideId != -1 )
		}//END: void resetCubeTexture() 
		
		public void changeTexture( GL10 gl, int blockFaceId ) {
			Utility.logD( "changeTexture." );
			
			// A non-negative id builds a fresh copy of its side with every symbol and a red
			// 4-pixel outline around the picked cell, and installs it. A negative id only removes
			// the current highlight.
			if( blockFaceId >= 0 ) {
				final int[] drawableIds = { R.drawable.cube_front, R.drawable.cube_back, R.drawable.cube_left, R.drawable.cube_right, 
						R.drawable.cube_top, R.drawable.cube_bottom };
				
				int cubeSideId = blockFaceId / 9;
				
				InputStream is = mContext.getResources().openRawResource( drawableIds[cubeSideId] );
	            Bitmap bitmapTmp;
	            try {
	                bitmapTmp = BitmapFactory.decodeStream( is );
	            } finally {
	                try { is.close(); } catch(IOException e) { }
	            }
	            
	            Bitmap bmpTexture;
	            bmpTexture = Bitmap.createBitmap( bitmapTmp.getWidth(), bitmapTmp.getHeight(), bitmapTmp.getConfig() );
	            Canvas canvas = new Canvas( bmpTexture );
	            Paint paint = new Paint();
	            canvas.drawBitmap( bitmapTmp, 0, 0, paint );
	    		
	            float X_UNIT = bitmapTmp.getWidth() / 3.0f;
			    float Y_UNIT = bitmapTmp.getHeight() / 3.0f;
			    
			    int nBlockFaceIdInSide;
	            int xId, yId;
	            float x, y;
	            // For example, face 22 gives side 2, cell 4, which is column 1 and row 1, the
	            // centre cell.
	            nBlockFaceIdInSide = blockFaceId - blockFaceId / 9 * 9;
	        	xId = nBlockFaceIdInSide / 3;
	            yId = nBlockFaceIdInSide - (xId * 3);
	            x = xId * X_UNIT;
	        	y = yId * Y_UNIT;
	        	
	        	int nBlockFaceIdBase = cubeSideId * 9;
	        	int nBlockFaceIda = 0;
	        	int rxa, rya;
	        	float xa, ya;
	        	for( nBlockFaceIda = 0; nBlockFaceIda < 9; ++nBlockFaceIda ) {
	            	if( mCube.mBlockFaces[nBlockFaceIdBase+nBlockFaceIda].mSymbolResId == -1 ) continue;
	            	
	            	is = mContext.getResources().openRawResource( mCube.mBlockFaces[nBlockFaceIdBase+nBlockFaceIda].mSymbolResId );
	            	
	            	Bitmap bmp;
		            try {
		                bmp = BitmapFactory.decodeStream( is );
		            } finally {
		                try { is.close(); } catch(IOException e) { }
		            }
		            
		            if( bmp != null ) {
		            	rxa = nBlockFaceIda / 3;
		    			rya = nBlockFaceIda - (rxa * 3);
		            	
		    			xa = rxa * X_UNIT;
		            	ya = rya * Y_UNIT;
		            	
		    			/* make sure here is always ok */
		            	canvas.drawBitmap( bmp, new Rect( 0, 0, bmp.getWidth(), bmp.getHeight() ), 
		            			new Rect( (int)xa, (int)ya, (int)(xa + X_UNIT), (int)(ya + Y_UNIT) ), paint );
		    			
		    			
		                Utility.logD("has symbols and draws.");
		            	bmp.recycle();
		            }
	            }//END: for( nBlockFaceIda ...)
	        	
	            paint.setStyle( Paint.Style.STROKE );
	    		paint.setStrokeWidth( 4 );
	    		paint.setColor( Color.RED );
	    		canvas.drawRect( x, y, x+X_UNIT, y+Y_UNIT, paint );
	            
	            /* create texture */
	        	int[] textureIds = new int[1];
	        	gl.glGenTextures( 1, textureIds, 0 );
	        	gl.glBindTexture( GL10.GL_TEXTURE_2D, textureIds[0] );
	            gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
				gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
	        	gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
	        	
	        	gl.glTexEnvf( GL10.GL_TEXTURE_ENV,  GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE );
	        	GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, bmpTexture, 0);
	        	
	        	bitmapTmp.recycle(); 
	        	bmpTexture.recycle();
	        	
	        	/* dispense texture id */
	        	int textureId;
	        	
	        	textureId = textureIds[0];
	        	int[] textureBackup = new int[1];
	        	textureBackup[0] = 0;
	        	// Saves whatever the side's slot held. That is the default texture, or the
	        	// previous highlight if this same side is already highlighted.
	        	switch( cubeSideId ) {
					case 0:
						textureBackup[0] = Cube.mTextureID_front;
						Cube.mTextureID_front	= textureId;
						break;
					case 1:
						textureBackup[0] = Cube.mTextureID_back;
						Cube.mTextureID_back	= textureId;
						break;
					case 2:
						textureBackup[0] = Cube.mTextureID_left;
						Cube.mTextureID_left	= textureId;
						break;
					case 3:
						textureBackup[0] = Cube.mTextureID_right;
						Cube.mTextureID_right	= textureId;
						break;
					case 4:
						textureBackup[0] = Cube.mTextureID_top;
						Cube.mTextureID_top	= textureId;
						break;
					case 5:
						textureBackup[0] = Cube.mTextureID_bottom;
						Cube.mTextureID_bottom	= textureId;
						break;
	        	}
	        	
	        	/* delete long click texture */
	        	if( cubeSideId == mCube.mBackup_sideId ) {
	    			gl.glDeleteTextures( 1, textureBackup, 0 );
	            }
	        	else { /* might be do not long click in this cube side. */
	            	// A different side was highlighted, so its default texture is restored into
	            	// its slot before this side's backup is recorded.
	            	if( mCube.mBackup_sideId != -1 ) {
	            		switch( mCube.mBackup_sideId ) {
	                		case 0: Cube.mTextureID_front	= mCube.mBackup_textureId; break;
	                		case 1: Cube.mTextureID_back	= mCube.mBackup_textureId; break;
	                		case 2: Cube.mTextureID_left	= mCube.mBackup_textureId; break;
	                		case 3: Cube.mTextureID_right	= mCube.mBackup_textureId; break;
	                		case 4: Cube.mTextureID_top		= mCube.mBackup_textureId; break;
	                		case 5: Cube.mTextureID_bottom	= mCube.mBackup_textureId; break;
	                	}
	            	}//END: if( mCube.mBackup_sideId != -1 )
	            	
	            	// This has to run before mBackup_sideId and mHighlight_textureId are
	            	// overwritten. Otherwise it would restore the new side and delete the new
	            	// highlight instead of the old one.
	            	resetCubeTexture( gl );
	            	
	            	mCube.mBackup_sideId = cubeSideId;
	            	mCube.mBackup_textureId = textureBackup[0];
	            }//END: if( cubeSideId == mCube.mBackup_sideId ) 
	        	// Recorded last so that the reset above deleted the previous highlight and not
	        	// this one.
	        	mCube.mHighlight_textureId = textureId;
			}//END: if( blockFaceId >= 0 )
			else {
				resetCubeTexture( gl );
			}//END: if( blockFaceId >= 0 ) - else
		}//END: public void changeTexture() 
		
		
		
		void findSelectedAndSetTexture( GL11 gl, float mx, float my, float[] pf ) {
			if( fbo != null ) {
				int SIZE = 4;
				int winX = (int) mx;
				// Flips touch y to the bottom-origin GL window y. For example, with a surface 800
				// high, a touch at y=100 reads row 700.
				int winY = (int)(mScreenHeight - my);

			    // read pixels
			    gl.glGetError();
			    ByteBuffer byteBuffer = ByteBuffer.allocateDirect( SIZE * 4 );
			    byteBuffer.order( ByteOrder.nativeOrder() );
			    byteBuffer.position( 0 );
			    gl.glReadPixels( winX, winY, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer );
			    gl.glGetError();
			    byte[] bytes = new byte[ SIZE ];
			    byteBuffer.get( bytes );

			    // convert signed bytes to 0..255
			    int ia;
			    int r, g, b, a;
			    
			    // Java bytes are signed, so adding 256 maps a read of -116 back to 140.
			    r = bytes[0];
			    if( r < 0 ) r += 256;
			    
			    g = bytes[1];
			    if( g < 0 ) g += 256;
			    
			    b = bytes[2];
			    if( b < 0 ) b += 256;
			    
			    a = bytes[3];
			    if( a < 0 ) a += 256;
			    
			    Utility.logD("glReadPixels: (" + r + ", " + g + ", " + b + ", " + a + ")" );
			    
			    ia = a << 24 | r << 16 | g << 8 | b;
			    
			    int idBlockFace;
			    int ra, rg, rb;
			    int sub; 
			    boolean hasSelected = false;
			    for( idBlockFace = 0; idBlockFace < 6 * 9; ++idBlockFace ) {
			    	ra = (mCube.mBlockFaces[idBlockFace].mIdFboColor & 0x00ff0000) >> 16;
			    	rg = (mCube.mBlockFaces[idBlockFace].mIdFboColor & 0x0000ff00) >> 8;
			    	rb = (mCube.mBlockFaces[idBlockFace].mIdFboColor & 0x000000ff);
			    	
			    	// >>> 24 gives the stored alpha as 255. With >> it would sign-extend to -1.
			    	// For example, a read of (0,117,1,255) against 0xff007400 gives a sum of 2 and
			    	// selects face 13.
			    	sub = Math.abs(r-ra) + Math.abs(g-rg) + Math.abs(b-rb) + Math.abs(a-(mCube.mBlockFaces[idBlockFace].mIdFboColor >>> 24));
			    	// Cells on one side differ by 27 in one channel, and cells on different sides
			    	// differ by at least 16 summed. A total difference under 10 tolerates small
			    	// read errors. The first face within it wins. Alpha is compared too, so the
			    	// cleared background (alpha 0) matches no face.
			    	if( sub < 10 ) {
			    		hasSelected = true;
			    		break;
			    	}
			    }

				// Set whether or not a face matched. It tells onBlockFocused on the UI thread that
				// this frame's pick is done.
				mFindSelectedCompleteAfterTouchDown = true;

			    if( hasSelected ) {
			    	if( isBlockSelected() )
			    		Cube.mSelectBlockFaceId = idBlockFace;
			    	// Highlights the picked face's side. The listener calls below run on the GL
			    	// thread, not the UI thread.
			    	changeTexture( gl, idBlockFace );
			    	
			    	if( mOnMCLongClickListener != null ) {
			    		if( mCube.mBlockFaces[idBlockFace].mInfoResId == -1 ) {
			    			mOnMCLongClickListener.onRestore();
			    		} else {
			    			mOnMCLongClickListener.onLongClick( mCube.mBlockFaces[idBlockFace].mInfoResId );
			    		}
			    	}
			    }
			    else {
			    	// The pixel matched no face, for example the cleared background, so the pick
			    	// and any highlight are cleared.
			    	Cube.mSelectBlockFaceId = -1;
			    	changeTexture( gl, -1 );
			    }
			    
			}//fbo != null
			else {
				Utility.logD( "Failed to read fbo: fbo is not Created!" );
			}
		}//END: void findSelectedAndSetTexture() 
		
		/**
		 * Must run before onSurfaceCreated, because loadDefaultTexture reads each face's symbol
		 * only when the textures are built.
		 */
		public void setCubeCommand( Command cmd, int symbolResId, int blockFaceId, int infoResId ) {
			if( mCube != null ) {
				mCube.setCommand( cmd, symbolResId, blockFaceId, infoResId );
			}
		}
		
		public boolean isBlockSelected() {
			return ( mBlockSelected );
		}
		
		public boolean isBlockFocused() {
			return ( mBlockFocused );
		}
		
		/**
		 * On ACTION_DOWN. Clears the picking flag and the picked face so onBlockFocused can tell
		 * whether a frame has picked since, and never runs an earlier touch's face.
		 */
		public void onBlockSelected() {
			mFindSelectedCompleteAfterTouchDown = false;
			Cube.mSelectBlockFaceId = -1;
			// With focus cleared and selection set, the next frame picks at the down point but
			// does not run a command yet.
			mBlockFocused = false;
			mBlockSelected = true;
		}
		
		public void onBlockFocused() {
			
			// An up event after a drag finds the selection already cleared by onBlockMoved. It
			// then finishes the rotation through mCubeCallback, which switches render modes,
			// instead of running a command.
			if( mOnMCLongClickListener != null ) {
				mOnMCLongClickListener.onRestore();
	    	}
			
			if( mBlockSelected ) {
				Utility.logD( "mBlockSelected: true" );
				mBlockFocused = true;
			}
			else {
				mCube.completeRotate( mCubeCallback );
				return;
			}
			
			// This runs on the UI thread, while picking runs on the GL thread in the next frame.
			// If that frame has not finished, this waits once for 100 ms and does not check again;
			// a face not picked by then stays -1 and nothing runs.
			if( !mFindSelectedCompleteAfterTouchDown ) {
				try {
					Thread.sleep( 100 );
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}//END: if( !mFindSelectedCompleteAfterTouchDown )
			
			// Valid face ids are 0 to 53. The branches below only log; the command that runs is
			// chosen by the face id alone.
			if( Cube.mSelectBlockFaceId > -1 && Cube.mSelectBlockFaceId < 54 ) {
				if( Cube.mSelectBlockFaceId == 1 ) {
					Utility.logD("Select Command : LocationOverlay");
				}
				else if( Cube.mSelectBlockFaceId == 4 ) {
					Utility.logD("Select Command : MapShare");
				}
				else {
					Utility.logD("Select Command : Other");
				}
				
				// Only faces bound with setCubeCommand have a command; all others do nothing.
				if( mCube.mBlockFaces[Cube.mSelectBlockFaceId].cmd != null )
					mCube.mBlockFaces[Cube.mSelectBlockFaceId].cmd.run();
			}
			
		}//END: public void onBlockFocused() 
		
		
		/**
		 * Called for every accepted drag step. It cancels the selection so that onDrawFrame stops
		 * picking and restores textures, and so that the next up completes the rotation.
		 */
		public void onBlockMoved() {
			mBlockFocused = false;
			mBlockSelected = false;
			
			Cube.mSelectBlockFaceId = -1;
			
			if( mOnMCLongClickListener != null ) {
				mOnMCLongClickListener.onRestore();
	    	}
			
			// Marks rotation as started, which locks later moves to the current axis in
			// onTouchEvent_Move.
			mCube.startRotate( true );
		}//END: public void onBlockMoved() 
		
		private Cube mCube;
		
				
		private boolean mBlockSelected = false;
		private boolean mBlockFocused = false;
		
		
		/**
		 * Written on the UI thread at ACTION_DOWN and read on the GL thread as the picking point.
		 */
		public float mDownX;
		public float mDownY;
    	
		/* How much does touch screen's width(height) corresponding to cube's width(height)? */
		private final float TOUCH_SCALE_FACTOR = (1 / 180.0f);
		/**
		 * Equals 18, the factor written as a literal in onTrackballEvent.
		 */
		private final float TRACKBALL_SCALE_FACTOR = 180.0f / 10.0f;
    	
    	private Context mContext;
		
    }//END: private class CubeRenderer implements Renderer 
	
	
	
	
    /**
     * Null before the first onSurfaceChanged, after each onSurfaceCreated, and when creation
     * fails. All picking is skipped while it is null.
     */
    public FBO fbo = null;
    private float mScreenHeight = 0.0f;
    private CubeRenderer mRenderer;
    
    private float mPreviousX;
    private float mPreviousY;

    /**
     * Handshake between threads. onBlockSelected clears it on the UI thread, and
     * findSelectedAndSetTexture sets it on the GL thread after each pick.
     */
    private boolean mFindSelectedCompleteAfterTouchDown = false;
    
    
    /**
     * Cube reports 1 to render continuously and 2 to render only on request. Any other id is
     * ignored.
     */
    private Cube.CubeCallback mCubeCallback = new Cube.CubeCallback() {
		@Override
		public void onCallback( int funId ) {
			switch( funId ) {
				case 1: /* set Render */
					setRenderMode( RENDERMODE_CONTINUOUSLY );
					break;
				case 2: /* set UnRender */
					setRenderMode( RENDERMODE_WHEN_DIRTY );
					break;
			}//END: switch( funId )
		}//END: public void onCallback( int funId ) 
	};//END: private Cube.CubeCallback mCubeCallback 
	
	
	/**
	 * May be null. It is called from both the UI thread and the GL thread.
	 */
	OnMCLongClickListener mOnMCLongClickListener = null;
	
    public void setOnMCLongClickListener( OnMCLongClickListener l ) {
    	mOnMCLongClickListener = l;
    }
}//END: class MCView extends GLSurfaceView
