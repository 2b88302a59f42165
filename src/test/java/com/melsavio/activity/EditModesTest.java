/*
 * Exercises the drawing modes directly, with no server: colour cycling, and undo of lines, texts
 * and pins. It also checks that leaving a pin mode after drawCache keeps its pins in the shared
 * bitmap cache, while leaving without it drops them. Modes live on EditModeBase's static stack, so
 * quit clears it after each test.
 */
package com.melsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class EditModesTest {

	@After
	public void quit() {
		EditModeBase.quitAll();
	}

	/**
	 * Draws the mode onto a fresh 100 by 100 bitmap and returns the shadow, which records each
	 * draw call for the checks.
	 */
	private static ShadowCanvas drawn(EditModeBase mode) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		mode.draw(canvas, new Paint());
		return shadowOf(canvas);
	}

	/**
	 * Draws a horizontal line from x 10 to x 90 in the colour current at the time.
	 */
	private static void line(DrawLineMode mode, int y) {
		mode.newLine();
		mode.addPoint(new Point(10, y));
		mode.addPoint(new Point(90, y));
	}

	@Test
	public void colourCyclesAndRestartsWithEachLineMode() {
		EditModeBase.enterMode(new DrawLineMode(null, null));
		assertEquals(0xFFFF0000, DrawLineMode.getCurColor());
		// Five steps return to 0xFFFF0000, so the cycle holds five colours; entering a new line
		// mode resets to it even after a further step.
		int[] cycle = { 0xFF008040, 0xFF0000FF, 0xFFFF8000, 0xFFFF80FF, 0xFFFF0000 };
		for (int color : cycle) {
			assertEquals(color, DrawLineMode.getNextColor());
		}
		DrawLineMode.getNextColor();
		EditModeBase.enterMode(new DrawLineMode(null, null));
		assertEquals(0xFFFF0000, DrawLineMode.getCurColor());
	}

	@Test
	public void lineUndoRemovesTheLastLineWithItsColour() {
		DrawLineMode lines = new DrawLineMode(null, null);
		EditModeBase.enterMode(lines);
		assertFalse(lines.canCancel());
		line(lines, 20);
		DrawLineMode.getNextColor();
		line(lines, 50);
		// The second line took the colour after getNextColor, and undo must drop that colour with
		// the line.
		assertEquals(0xFF008040, drawn(lines).getDrawnLine(1).paint.getColor());
		lines.cancelLast();
		ShadowCanvas canvas = drawn(lines);
		assertEquals(1, canvas.getLinePaintHistoryCount());
		assertEquals(0xFFFF0000, canvas.getDrawnLine(0).paint.getColor());
		assertTrue(lines.canCancel());
		lines.cancelLast();
		assertFalse(lines.canCancel());
	}

	@Test
	public void textUndoSkipsTheEmptyTextBeingTyped() {
		DrawTextMode texts = new DrawTextMode(null, null);
		EditModeBase.enterMode(texts);
		texts.setCurLocation(10, 10);
		// Placing the cursor with no text yet leaves nothing to undo.
		assertFalse(texts.canCancel());
		texts.setCurText("甲");
		texts.setCurLocation(10, 10);
		assertTrue(texts.canCancel());
		texts.newText();
		texts.setCurText("乙");
		texts.setCurLocation(20, 20);
		texts.newText();
		// The current text is empty after newText, so undo skips it and removes 乙.
		texts.cancelLast();
		ShadowCanvas canvas = drawn(texts);
		assertEquals(1, canvas.getTextHistoryCount());
		assertEquals("甲", canvas.getDrawnTextEvent(0).text);
		assertTrue(texts.canCancel());
		texts.cancelLast();
		assertFalse(texts.canCancel());
	}

	@Test
	public void pinsUndoAndOkKeepsThemWhileCancelDropsThem() {
		EditMode edit = new EditMode(null, null);
		edit.prepareCache(100, 100);
		EditModeBase.enterMode(edit);
		DrawSymbolMode pins = new DrawSymbolMode(null, null);
		pins.prepareSymbolRes(RuntimeEnvironment.getApplication());
		EditModeBase.enterMode(pins);
		assertFalse(pins.canCancel());
		pins.setCurLocation(40, 40);
		pins.newSymbol();
		pins.setCurLocation(60, 60);
		pins.cancelLast();
		assertTrue(pins.canCancel());
		drawn(pins);
		pins.drawCache();
		EditModeBase.exitCurrentMode();

		pins = new DrawSymbolMode(null, null);
		pins.prepareSymbolRes(RuntimeEnvironment.getApplication());
		EditModeBase.enterMode(pins);
		pins.setCurLocation(70, 70);
		drawn(pins);
		EditModeBase.exitCurrentMode();

		// The checks expect each pin drawn 30 px left of its location with y unchanged. Only the
		// pin committed with newSymbol in the first mode and flushed by drawCache stays.
		String cache = shadowOf(EditModeBase.mBitmapCache).getDescription();
		assertTrue(cache.contains("drawable/pin at (10,40)"));
		assertFalse(cache.contains("drawable/pin at (30,60)"));
		assertFalse(cache.contains("drawable/pin at (40,70)"));
		// EditMode is still on the stack, so editing goes on until it exits too.
		assertTrue(EditModeBase.isEditing());
		EditModeBase.exitCurrentMode();
		assertFalse(EditModeBase.isEditing());
	}
}
