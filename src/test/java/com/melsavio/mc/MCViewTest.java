/*
 * Tests MCView's touch handling and picking on MCMainActivity with no real GL surface. The
 * renderer is taken from the view by reflection and driven by hand with StandInGL. A tap is a
 * DOWN, then a frame whose picking pass reads back the colour the test put in pixelArgb, then an
 * UP that starts the picked face's screen. The read colour is matched against each block face's
 * mIdFboColor, so tests pick a face by copying its colour through faceColor.
 * Cube.mSelectBlockFaceId and the texture ids are static, which is why setup clears the selection.
 */
package com.melsavio.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melsavio.AppTestBase;
import com.melsavio.R;
import com.melsavio.activity.AdviceActivity;
import com.melsavio.activity.Coupon;
import com.melsavio.activity.LocationOverlay;
import com.melsavio.activity.MCMainActivity;
import com.melsavio.activity.MapShare;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MCViewTest extends AppTestBase {
	private MCMainActivity main;
	private MCView view;
	private GLSurfaceView.Renderer renderer;
	private final StandInGL standIn = new StandInGL();
	private final GL10 gl = standIn.gl();

	@Before
	public void openCubeMenu() throws Exception {
		main = Robolectric.setupActivity(MCMainActivity.class);
		view = (MCView) main.findViewById(R.id.mcview_mc);
		Field field = MCView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(view);
		renderer.onSurfaceCreated(gl, new EGLConfig() {
		});
		renderer.onSurfaceChanged(gl, 480, 800);
		// Without this reset, a selection left by an earlier test would make a face look already
		// picked.
		Cube.mSelectBlockFaceId = -1;
	}

	private void touch(int action, float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private int faceColor(int blockFaceId) throws Exception {
		Field field = renderer.getClass().getDeclaredField("mCube");
		field.setAccessible(true);
		return ((Cube) field.get(renderer)).mBlockFaces[blockFaceId].mIdFboColor;
	}

	private String info() {
		// Runs the main looper's pending work first, so updates posted to the info text are
		// applied before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) main.findViewById(R.id.tv_mcmain_info)).getText().toString();
	}

	/**
	 * The touch point is the same for every face, because only pixelArgb decides which face is
	 * picked.
	 */
	private Class<?> tapFace(int blockFaceId) throws Exception {
		standIn.pixelArgb = faceColor(blockFaceId);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);
		touch(MotionEvent.ACTION_UP, 240, 400);
		return Class.forName(nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void touchShowsInfoAndLiftOpensTheBlocksScreen() throws Exception {
		standIn.pixelArgb = faceColor(0);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);
		// While the finger is down, the info line describes the touched face. Lifting it restores
		// the general text and opens that face's screen, here LocationOverlay for face 0.
		assertEquals(main.getString(R.string.info_food), info());
		assertEquals(0, Cube.mSelectBlockFaceId);
		touch(MotionEvent.ACTION_UP, 240, 400);
		assertEquals(main.getString(R.string.mcmain_info), info());
		assertEquals(LocationOverlay.class, Class.forName(nextStarted(main).getComponent().getClassName()));

		assertEquals(MapShare.class, tapFace(3));
		assertEquals(Coupon.class, tapFace(6));
		assertEquals(AdviceActivity.class, tapFace(8));
	}

	@Test
	public void pickingMatchesTheFaceOfTheColourRead() throws Exception {
		// Adding 0x000400 raises green by 4, and face 14 is still picked, so the match tolerates
		// small differences rather than needing equality.
		standIn.pixelArgb = faceColor(14) + 0x000400;
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);
		assertEquals(14, Cube.mSelectBlockFaceId);

		// A grey far from every face, then the cleared background beside the cube: neither picks a face.
		for (int read : new int[] { 0xFF808080, 0 }) {
			standIn.pixelArgb = read;
			touch(MotionEvent.ACTION_DOWN, 240, 400);
			renderer.onDrawFrame(gl);
			assertEquals(-1, Cube.mSelectBlockFaceId);
			touch(MotionEvent.ACTION_UP, 240, 400);
			assertNull(nextStarted(main));
		}
	}

	@Test
	public void highlightTexturesAreDeletedWhenTheHighlightMovesOrClears() throws Exception {
		// A highlight swaps the face's static texture id for a new texture. Moving the highlight
		// from face 0 to face 14 restores the front id and deletes its highlight. Reading the
		// background then restores the back id, so both highlight ids end up in deletedTextures in
		// that order.
		int front = Cube.mTextureID_front, back = Cube.mTextureID_back;
		standIn.pixelArgb = faceColor(0);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);
		int frontHighlight = Cube.mTextureID_front;
		standIn.pixelArgb = faceColor(14);
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);
		int backHighlight = Cube.mTextureID_back;
		assertEquals(front, Cube.mTextureID_front);
		standIn.pixelArgb = 0;
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		renderer.onDrawFrame(gl);

		assertEquals(back, Cube.mTextureID_back);
		assertEquals(List.of(frontHighlight, backHighlight), standIn.deletedTextures);
	}

	@Test
	public void pickingBufferFollowsTheContextAndTheSurfaceSize() {
		// The buffer must be at least as wide as the new 800 px surface. After onSurfaceCreated,
		// which stands for a new GL context, the next size change must build a new FBO instead of
		// keeping the old one.
		renderer.onSurfaceChanged(gl, 800, 480);
		assertTrue(view.fbo.getWidth() >= 800);
		FBO wide = view.fbo;
		renderer.onSurfaceCreated(gl, new EGLConfig() {
		});
		renderer.onSurfaceChanged(gl, 800, 480);
		assertNotSame(wide, view.fbo);
	}

	@Test
	public void dragTurnsTheCubeWhichSettlesAfterRelease() {
		// A drag to the right from x 100 to 200, in steps of 20, is a turn, not a tap. Lifting
		// opens nothing and switches to continuous rendering until the cube settles, then back to
		// when-dirty, with the left face in front.
		touch(MotionEvent.ACTION_DOWN, 100, 400);
		for (int x = 120; x <= 200; x += 20) {
			touch(MotionEvent.ACTION_MOVE, x, 400);
		}
		touch(MotionEvent.ACTION_UP, 200, 400);
		assertNull(nextStarted(main));
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
		for (int frame = 0; frame < 40 && view.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY; frame++) {
			renderer.onDrawFrame(gl);
		}
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
		assertTrue(StandInGL.facesFront(standIn.lastVisibleQuad(Cube.mTextureID_left)));
	}
}
