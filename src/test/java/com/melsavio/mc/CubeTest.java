/*
 * Drives Cube's release animation and draw calls against StandInGL, with no Android runtime. Cube
 * keeps its texture ids in static fields, so the constructor sets 11 to 16 for each test. These
 * values tell the faces apart in the recorded draws and persist for later tests in the same JVM. A
 * rotation is measured in mAngleInc, where 0.5 is a quarter turn. On release it settles on the
 * nearest multiple of 0.5.
 */
package com.melsavio.mc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class CubeTest {
	private final StandInGL standIn = new StandInGL();
	private final GL10 gl = standIn.gl();
	private final List<Integer> callbacks = new ArrayList<Integer>();

	public CubeTest() {
		int[] ids = { 11, 12, 13, 14, 15, 16 };
		Cube.mTextureID_front = ids[0];
		Cube.mTextureID_back = ids[1];
		Cube.mTextureID_left = ids[2];
		Cube.mTextureID_right = ids[3];
		Cube.mTextureID_top = ids[4];
		Cube.mTextureID_bottom = ids[5];
	}

	/**
	 * Follows the order a drag needs: set the angle and axis, then initAngles, the point
	 * coordinates, the vertices, startRotate and only then completeRotate. The 40-frame cap makes
	 * an animation that never stops fail instead of hanging.
	 */
	private void dragAndRelease(Cube cube, Cube.ROTATE_DIRECTION_2D axis, float halfTurns) {
		cube.mAngleInc = halfTurns;
		cube.setCurAxis(axis);
		cube.initAngles();
		cube.computePointCoordsFromAngle();
		cube.buildVertices();
		cube.startRotate(true);
		cube.completeRotate(callbacks::add);
		for (int frame = 0; frame < 40 && cube.isStartRotate(); frame++) {
			cube.draw(gl, false);
		}
	}

	@Test
	public void releaseSettlesOnNearestQuarterTurnAndNextDragStartsThere() {
		Cube cube = new Cube();
		dragAndRelease(cube, Cube.ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X, 0.3f);
		// The callback received 1 and then 2, and the animation is over.
		assertEquals(List.of(1, 2), callbacks);
		assertFalse(cube.isStartRotate());
		// 0.3 is nearer to 0.5 than to 0, so the cube settles on one quarter turn.
		assertEquals(0.5f, cube.mAngleInc, 0);
		// dragging right brings the left side to the front
		assertTrue(StandInGL.facesFront(standIn.lastVisibleQuad(Cube.mTextureID_left)));
		assertArrayEquals(new float[] { -1, 1, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1 },
				standIn.lastVisibleQuad(Cube.mTextureID_left), 0);

		// mAngleInc is overwritten with 0.6, yet the back ends in front: the new drag adds to the
		// quarter turn already made, 0.5 + 0.6 = 1.1, which settles at 1.0, a half turn.
		dragAndRelease(cube, Cube.ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X, 0.6f);
		assertTrue(StandInGL.facesFront(standIn.lastVisibleQuad(Cube.mTextureID_back)));
	}

	@Test
	public void shortDragTurnsBackAndVerticalDragTurnsAboutHorizontalAxis() {
		Cube cube = new Cube();
		dragAndRelease(cube, Cube.ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_Y, 0.2f);
		// 0.2 is nearer to 0 than to 0.5, so the cube turns back to where it started.
		assertEquals(0f, cube.mAngleInc, 0);
		assertTrue(StandInGL.facesFront(standIn.lastVisibleQuad(Cube.mTextureID_front)));

		// dragging down brings the top to the front
		dragAndRelease(cube, Cube.ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_Y, 0.4f);
		assertTrue(StandInGL.facesFront(standIn.lastVisibleQuad(Cube.mTextureID_top)));
	}

	@Test
	public void releaseWithoutDragStartsNoAnimation() {
		Cube cube = new Cube();
		// startRotate was never called, so there is nothing to animate and no callback.
		cube.completeRotate(callbacks::add);
		assertTrue(callbacks.isEmpty());
	}

	@Test
	public void pickingPassBindsPickingTextures() {
		Cube.mFBOTextureID_front = 21;
		Cube.mFBOTextureID_back = 22;
		Cube.mFBOTextureID_left = 23;
		Cube.mFBOTextureID_right = 24;
		Cube.mFBOTextureID_top = 25;
		Cube.mFBOTextureID_bottom = 26;
		// The picking pass (true) binds the FBO textures 21 to 26 and the normal pass binds 11 to
		// 16. Both passes draw six quads in the order front, back, left, right, top, bottom.
		new Cube().draw(gl, true);
		new Cube().draw(gl, false);
		int[] bound = new int[12];
		for (int n = 0; n < 12; n++) {
			bound[n] = standIn.draws.get(n).texture;
		}
		assertArrayEquals(new int[] { 21, 22, 23, 24, 25, 26, 11, 12, 13, 14, 15, 16 }, bound);
	}
}
