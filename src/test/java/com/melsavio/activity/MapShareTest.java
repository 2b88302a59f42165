package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapShareTest extends AppTestBase {
	private MapShare share;
	private MapView map;

	private void click(int id) {
		share.findViewById(id).performClick();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Draws a frame of the map, as the screen would after each invalidate. */
	private void frame() {
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private Bitmap shareAndDecode(int shareButton) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		File[] before = dir.listFiles();
		click(shareButton);
		Intent send = nextStarted(share);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
		assertEquals(before == null ? 1 : before.length + 1, dir.listFiles().length);
		byte[] png = Files.readAllBytes(new File(dir, name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Test
	public void searchMarksPoisAndSharesEditedMap() throws Exception {
		share = Robolectric.setupActivity(MapShare.class);
		map = (MapView) share.findViewById(R.id.bmapshare);
		setLocation(39.913, 116.41);
		assertEquals(39913000, map.getMapCenter().getLatitudeE6());

		((EditText) share.findViewById(R.id.EditText_Share)).setText("咖啡");
		click(R.id.bt_share_search);
		waitFor("the POIs", () -> map.getOverlays().get(map.getOverlays().size() - 1) instanceof PoiOverlay);
		assertEquals(2, share.ExistRestList.size());
		assertEquals("星光咖啡馆", share.ExistRestList.get(0).name);
		assertEquals(share.ExistRestList.get(0).pt, map.getMapCenter());

		Bitmap plain = shareAndDecode(R.id.share_directly);
		assertEquals(map.getWidth(), plain.getWidth());

		click(R.id.edit_then_share);
		assertEquals(View.GONE, share.findViewById(R.id.mapshare_toolbar_share).getVisibility());
		click(R.id.edit_drawLine);
		assertEquals(View.VISIBLE, share.findViewById(R.id.mapshare_toolbar_drawLine).getVisibility());
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_MOVE, 120, 30);
		frame();
		click(R.id.drawLine_ok);
		assertEquals(View.VISIBLE, share.findViewById(R.id.mapshare_toolbar_edit).getVisibility());

		click(R.id.edit_drawText);
		((EditText) share.findViewById(R.id.mapshare_drawtext_text)).setText("这里");
		touch(MotionEvent.ACTION_DOWN, 60, 120);
		frame();
		assertTrue(share.findViewById(R.id.drawText_cancelLast).isEnabled());
		click(R.id.drawText_ok);
		assertEquals(View.GONE, share.findViewById(R.id.mapshare_drawtext_textpanel).getVisibility());

		click(R.id.edit_drawSymbol);
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		frame();
		click(R.id.drawSymbol_ok);

		Bitmap edited = shareAndDecode(R.id.edit_share);
		assertEquals(0xFFFF0000, edited.getPixel(70, 30));
		assertEquals(0xFFB71C1C, edited.getPixel(150, 165));
		assertFalse(edited.getPixel(70, 30) == plain.getPixel(70, 30));
		// the text's box and the watermark
		assertFalse(edited.getPixel(42, 122) == plain.getPixel(42, 122));
		int w = edited.getWidth(), h = edited.getHeight();
		assertFalse(edited.getPixel(w - 150, h - 30) == plain.getPixel(w - 150, h - 30));
	}
}
