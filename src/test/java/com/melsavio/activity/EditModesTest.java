package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditModesTest {
	private final Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

	@After
	public void quit() {
		EditModeBase.quitAll();
	}

	private DrawLineMode lineMode() {
		EditMode edit = new EditMode(null, null);
		edit.prepareCache(100, 100);
		EditModeBase.enterMode(edit);
		DrawLineMode lines = new DrawLineMode(null, null);
		EditModeBase.enterMode(lines);
		return lines;
	}

	private static void line(DrawLineMode mode, int y) {
		mode.newLine();
		mode.addPoint(new Point(10, y));
		mode.addPoint(new Point(90, y));
	}

	@Test
	public void colourCyclesAndRestartsWithEachLineMode() {
		lineMode();
		assertEquals(0xFFFF0000, DrawLineMode.getCurColor());
		int[] cycle = { 0xFF008040, 0xFF0000FF, 0xFFFF8000, 0xFFFF80FF, 0xFFFF0000 };
		for (int color : cycle) {
			assertEquals(color, DrawLineMode.getNextColor());
		}
		DrawLineMode.getNextColor();
		lineMode();
		assertEquals(0xFFFF0000, DrawLineMode.getCurColor());
	}

	@Test
	public void okKeepsLinesInTheCacheAndCancelDropsThem() {
		DrawLineMode lines = lineMode();
		line(lines, 20);
		DrawLineMode.getNextColor();
		line(lines, 50);
		EditModeBase.drawModes(screen, new Paint());
		lines.cancelLast();
		assertTrue(lines.canCancel());
		lines.drawCache();
		EditModeBase.exitCurrentMode();
		assertEquals(0xFFFF0000, EditModeBase.mBitmapCache.getPixel(50, 20));
		assertEquals(0, EditModeBase.mBitmapCache.getPixel(50, 50));

		lines = new DrawLineMode(null, null);
		EditModeBase.enterMode(lines);
		line(lines, 80);
		EditModeBase.drawModes(screen, new Paint());
		lines.cancelLast();
		assertFalse(lines.canCancel());
		line(lines, 80);
		EditModeBase.exitCurrentMode();
		assertEquals(0, EditModeBase.mBitmapCache.getPixel(50, 80));
		assertTrue(EditModeBase.isEditing());
		EditModeBase.exitCurrentMode();
		assertFalse(EditModeBase.isEditing());
	}

	@Test
	public void textUndoSkipsTheEmptyTextBeingTyped() {
		DrawTextMode texts = new DrawTextMode(null, null);
		EditModeBase.enterMode(texts);
		texts.setCurLocation(10, 10);
		assertFalse(texts.canCancel());
		texts.setCurText("甲");
		texts.setCurLocation(10, 10);
		assertTrue(texts.canCancel());
		texts.newText();
		texts.setCurText("乙");
		texts.setCurLocation(20, 20);
		texts.newText();
		texts.cancelLast();
		assertTrue(texts.canCancel());
		texts.cancelLast();
		assertFalse(texts.canCancel());
	}

	@Test
	public void pinsUndoOneByOne() {
		DrawSymbolMode pins = new DrawSymbolMode(null, null);
		pins.prepareSymbolRes(RuntimeEnvironment.getApplication());
		EditModeBase.enterMode(pins);
		assertFalse(pins.canCancel());
		pins.setCurLocation(40, 40);
		pins.newSymbol();
		pins.setCurLocation(60, 60);
		pins.cancelLast();
		assertTrue(pins.canCancel());
		pins.cancelLast();
		assertFalse(pins.canCancel());
	}
}
