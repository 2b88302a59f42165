/*
 * Exercises MapShare end to end: a POI search, sharing the map as a PNG, and the edit mode that
 * draws lines, text and symbols on the map before sharing. Touches go straight to the MapView, and
 * each frame is drawn onto a new off-screen Canvas whose Robolectric shadow lists what was drawn.
 * Symbols and the watermark are checked through the shadow description of the shared
 * EditModeBase.mBitmapCache. Each tool is opened, used, then confirmed or cancelled before the
 * next, and the order of clicks decides what that cache holds.
 */
package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.melsavio.AppTestBase;
import com.melsavio.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;

public class MapShareTest extends AppTestBase {
	private MapShare share;
	private MapView map;

	private void click(int id) {
		share.findViewById(id).performClick();
	}

	/**
	 * Both the down time and the event time are now, the coordinates are in the map view's own
	 * pixels, and metaState is 0.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Draws a frame of the map, as the screen would after each invalidate. */
	private ShadowCanvas frame() {
		// A new canvas on each call means every ShadowCanvas holds only that one frame's draws, so
		// line counts start again from 0, as after cancelLast.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return shadowOf(canvas);
	}

	/**
	 * The description lists each bitmap drawn into the cache with its position, for example
	 * "drawable/pin at (120,150)".
	 */
	private static String cache() {
		return shadowOf(EditModeBase.mBitmapCache).getDescription();
	}

	/**
	 * Counts the files in DCIM/Camera before the click, so exactly one new screenshot is required.
	 * The shared URI must name that file, as Screen_ plus digits plus .png, and the file must not
	 * be empty.
	 */
	private void shareSaved(int shareButton) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		int before = dir.exists() ? dir.list().length : 0;
		click(shareButton);
		Intent send = nextStarted(share);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
		assertTrue(name.matches("Screen_\\d+\\.png"));
		assertEquals(before + 1, dir.list().length);
		assertTrue(new File(dir, name).length() > 0);
	}

	@Test
	public void searchMarksPoisAndSharesEditedMap() {
		share = Robolectric.setupActivity(MapShare.class);
		map = (MapView) share.findViewById(R.id.bmapshare);
		// The map centre is held in millionths of a degree, so 39.913 becomes 39913000.
		setLocation(39.913, 116.41);
		assertEquals(39913000, map.getMapCenter().getLatitudeE6());

		((EditText) share.findViewById(R.id.EditText_Share)).setText("咖啡");
		click(R.id.bt_share_search);
		// The search result is added as the last overlay, so the wait ends when the top overlay is
		// a PoiOverlay.
		waitFor("the POIs", () -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof PoiOverlay);
		assertEquals(2, share.ExistRestList.size());
		assertEquals("星光咖啡馆", share.ExistRestList.get(0).name);
		assertEquals(share.ExistRestList.get(0).pt, map.getMapCenter());
		shareSaved(R.id.share_directly);

		click(R.id.edit_then_share);
		assertEquals(View.GONE, share.findViewById(R.id.mapshare_toolbar_share).getVisibility());
		click(R.id.edit_drawLine);
		assertEquals(View.VISIBLE, share.findViewById(R.id.mapshare_toolbar_drawLine).getVisibility());
		// A drag from (20,30) to (120,30) gives one line ending at x 120, drawn in the default red
		// 0xFFFF0000.
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_MOVE, 120, 30);
		ShadowCanvas frame = frame();
		assertEquals(1, frame.getLinePaintHistoryCount());
		assertEquals(120, frame.getDrawnLine(0).stopX, 0);
		assertEquals(0xFFFF0000, frame.getDrawnLine(0).paint.getColor());
		// Undoing the only line leaves none on the next frame and disables the undo button, since
		// nothing is left to undo.
		click(R.id.drawLine_cancelLast);
		assertEquals(0, frame().getLinePaintHistoryCount());
		assertFalse(share.findViewById(R.id.drawLine_cancelLast).isEnabled());
		// The colour button moves to the next colour, 0xFF008040 here, shows it as its own
		// background and uses it for lines drawn after it.
		click(R.id.drawLine_newColor);
		assertEquals(0xFF008040, ((ColorDrawable) share.findViewById(R.id.drawLine_newColor).getBackground()).getColor());
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_MOVE, 120, 40);
		assertEquals(0xFF008040, frame().getDrawnLine(0).paint.getColor());
		click(R.id.drawLine_ok);
		assertEquals(View.VISIBLE, share.findViewById(R.id.mapshare_toolbar_edit).getVisibility());

		click(R.id.edit_drawText);
		((EditText) share.findViewById(R.id.mapshare_drawtext_text)).setText("这里");
		// In text mode a single DOWN places the typed text, with no MOVE needed.
		touch(MotionEvent.ACTION_DOWN, 60, 120);
		assertEquals("这里", frame().getDrawnTextEvent(0).text);
		assertTrue(share.findViewById(R.id.drawText_cancelLast).isEnabled());
		click(R.id.drawText_ok);
		assertEquals(View.GONE, share.findViewById(R.id.mapshare_drawtext_textpanel).getVisibility());

		// A symbol tapped at (150,150) and confirmed ends up in the cache at (120,150), 30 px left
		// of the tap. The one tapped at (50,50) is cancelled, so no pin at (20,50) may appear.
		click(R.id.edit_drawSymbol);
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		frame();
		click(R.id.drawSymbol_ok);
		click(R.id.edit_drawSymbol);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		frame();
		click(R.id.drawSymbol_cancel);
		frame();
		// the watermark near the bottom-right corner
		assertTrue(cache().contains("Bitmap at (" + (map.getWidth() - 300) + "," + (map.getHeight() - 100) + ")"));
		assertTrue(cache().contains("drawable/pin at (120,150)"));
		assertFalse(cache().contains("drawable/pin at (20,50)"));
		shareSaved(R.id.edit_share);
	}

	@Test
	public void shareWithoutStorageSendsNothing() {
		// With external storage unmounted there is nowhere to save the PNG, and sharing must start
		// no activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		share = Robolectric.setupActivity(MapShare.class);
		click(R.id.share_directly);
		assertNull(nextStarted(share));
	}
}
