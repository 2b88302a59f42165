/*
 * Models the menu cube as eight corner points turned about one axis at a time, and draws its six
 * sides from them as textured fans. A drag keeps the corners with initAngles, then each move sets
 * mAngleInc and calls computePointCoordsFromAngle and buildVertices. On release, completeRotate
 * sets a target, and every shown draw steps toward it and snaps the corners once there. The
 * texture ids are static, so every Cube draws with the same ones.
 */
package com.melsavio.mc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The cube that MCView draws: six sides, each a textured quad holding nine block faces. A drag
 * turns it about one axis, and on release it turns on to the nearest quarter turn. The sides keep
 * their textures wherever they face.
 */
public class Cube {
	/**
	 * X: a horizontal drag, turning the cube about the vertical axis. Y: a vertical drag, turning
	 * it about the horizontal axis.
	 */
	public enum ROTATE_DIRECTION_2D {
		ROTATE_DIRECTION_2D_X, ROTATE_DIRECTION_2D_Y
	}

	/**
	 * funId 1: an animation starts; 2: it ended.
	 */
	public interface CubeCallback {
		public void onCallback(int funId);
	}

	public class BlockFace {
		public int mSymbolResId = -1;
		public int mInfoResId = -1;
		public int mIdFboColor = 0;
		public Command cmd = null;
	}

	public static int mTextureID_front = 0;
	public static int mTextureID_back = 0;
	public static int mTextureID_left = 0;
	public static int mTextureID_right = 0;
	public static int mTextureID_top = 0;
	public static int mTextureID_bottom = 0;

	public static int mFBOTextureID_front = 0;
	public static int mFBOTextureID_back = 0;
	public static int mFBOTextureID_left = 0;
	public static int mFBOTextureID_right = 0;
	public static int mFBOTextureID_top = 0;
	public static int mFBOTextureID_bottom = 0;

	public static int mSelectBlockFaceId = -1;

	public int mBackup_sideId = -1;
	public int mBackup_textureId = -1;
	public int mHighlight_textureId = -1;

	/** Id = side * 9 + cell, sides in the order front, back, left, right, top, bottom. */
	public BlockFace[] mBlockFaces = new BlockFace[6 * 9];

	/** The current drag's angle in half turns. */
	public float mAngleInc = 0;

	/**
	 * Indices 0 to 3 lie on z = 1, the front, and 4 to 7 on z = -1; each axis runs from -1 to 1.
	 */
	private static final float[][] CORNERS = { { -1, 1, 1 }, { 1, 1, 1 }, { 1, -1, 1 }, { -1, -1, 1 },
			{ -1, 1, -1 }, { 1, 1, -1 }, { 1, -1, -1 }, { -1, -1, -1 } };

	// Each side's corners seen from outside: top-left, bottom-left, bottom-right, top-right.
	private static final int[][] SIDES = { { 0, 3, 2, 1 }, { 5, 6, 7, 4 }, { 4, 7, 3, 0 },
			{ 1, 2, 6, 5 }, { 4, 0, 1, 5 }, { 3, 7, 6, 2 } };

	/**
	 * One s,t pair per corner in SIDES order, so every texture sits upright: t = 0 along the top
	 * edge, s = 0 along the left.
	 */
	private static final float[] TEXTURE_COORDS = { 0, 0, 0, 1, 1, 1, 1, 0 };

	// The frames that settle a turn step 9 degrees each.
	private static final float SETTLE_STEP = 0.05f;

	// Keeps every corner inside the clip volume whichever way the cube faces.
	private static final float SCALE = 0.57f;

	/**
	 * These are copies of CORNERS, not the table itself, because stepRotate rounds these values in
	 * place.
	 */
	private float[][] mPoints = new float[8][3];
	/**
	 * All zeros until initAngles runs, so turning before it collapses every corner to the origin.
	 */
	private float[][] mStartPoints = new float[8][3];
	private FloatBuffer[] mVertexBuffers = new FloatBuffer[6];
	private FloatBuffer mTexCoordBuffer;

	private ROTATE_DIRECTION_2D mCurAxis = ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X;
	private boolean mStartRotate = false;
	private boolean mCompleting = false;
	private float mTargetAngle = 0;
	private CubeCallback mCallback = null;

	public Cube() {
		for (int n = 0; n < mBlockFaces.length; n++) {
			mBlockFaces[n] = new BlockFace();
		}
		for (int n = 0; n < 8; n++) {
			mPoints[n] = CORNERS[n].clone();
		}
		mTexCoordBuffer = toBuffer(TEXTURE_COORDS);
		buildVertices();
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * A blockFaceId outside 0 to 53 throws; mIdFboColor is left as it was.
	 */
	public void setCommand(Command cmd, int symbolResId, int blockFaceId, int infoResId) {
		BlockFace face = mBlockFaces[blockFaceId];
		face.cmd = cmd;
		face.mSymbolResId = symbolResId;
		face.mInfoResId = infoResId;
	}

	public ROTATE_DIRECTION_2D getCurAxis() {
		return mCurAxis;
	}

	public void setCurAxis(ROTATE_DIRECTION_2D axis) {
		mCurAxis = axis;
	}

	public boolean isStartRotate() {
		return mStartRotate;
	}

	public void startRotate(boolean start) {
		mStartRotate = start;
	}

	/**
	 * Keeps the corners' positions at the start of a drag.
	 */
	public void initAngles() {
		for (int n = 0; n < 8; n++) {
			mStartPoints[n] = mPoints[n].clone();
		}
	}

	/**
	 * Turns the corners kept at the drag's start by mAngleInc about the drag's axis, so that the
	 * cube follows the finger: right turns the front to the right, down turns it down.
	 */
	public void computePointCoordsFromAngle() {
		// Each call turns from the kept start, never from the last frame, so moves don't pile up
		// rounding error. Example: mAngleInc 0.5 gives c = 0, s = 1, and about X the corner (-1,
		// 1, 1) lands on (1, 1, 1).
		double angle = mAngleInc * Math.PI;
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);

		for (int n = 0; n < 8; n++) {
			float x = mStartPoints[n][0];
			float y = mStartPoints[n][1];
			float z = mStartPoints[n][2];
			if (mCurAxis == ROTATE_DIRECTION_2D.ROTATE_DIRECTION_2D_X) {
				mPoints[n][0] = x * c + z * s;
				mPoints[n][1] = y;
				mPoints[n][2] = z * c - x * s;
			} else {
				mPoints[n][0] = x;
				mPoints[n][1] = y * c - z * s;
				mPoints[n][2] = y * s + z * c;
			}
		}
	}

	/**
	 * Must run after the corners change, or draw keeps showing the old shape; each side gets a
	 * fresh 12-float buffer.
	 */
	public void buildVertices() {
		for (int side = 0; side < 6; side++) {
			float[] vertices = new float[4 * 3];
			for (int k = 0; k < 4; k++) {
				System.arraycopy(mPoints[SIDES[side][k]], 0, vertices, k * 3, 3);
			}
			mVertexBuffers[side] = toBuffer(vertices);
		}
	}

	/**
	 * On release after a drag: the frames that follow turn the cube on to the nearest quarter
	 * turn, then the rotation ends.
	 */
	public void completeRotate(CubeCallback callback) {
		if (!mStartRotate)
			return;

		mCallback = callback;
		// Nearest multiple of 0.5: 0.3 becomes 0.5, 0.2 becomes 0, and -0.3 becomes -0.5, since
		// Math.round(-0.6f) is -1.
		mTargetAngle = Math.round(mAngleInc * 2) / 2.0f;
		mCompleting = true;
		if (mCallback != null)
			mCallback.onCallback(1);
	}

	/**
	 * Moves one step toward the target, or lands on it when one step or less remains: from 0.3 to
	 * 0.5 that is roughly 0.35, 0.4, 0.45, then 0.5.
	 */
	private void stepRotate() {
		float diff = mTargetAngle - mAngleInc;
		mAngleInc = (Math.abs(diff) > SETTLE_STEP) ? mAngleInc + Math.signum(diff) * SETTLE_STEP : mTargetAngle;
		computePointCoordsFromAngle();

		// The exact compare holds because landing assigns mTargetAngle itself.
		if (mAngleInc == mTargetAngle) {
			// A quarter turn puts every corner back on a unit position.
			for (int n = 0; n < 8; n++) {
				// Rounding drops the small sin and cos error, so the next initAngles starts from
				// exact corners.
				for (int i = 0; i < 3; i++) {
					mPoints[n][i] = Math.round(mPoints[n][i]);
				}
			}
			mCompleting = false;
			mStartRotate = false;
			if (mCallback != null)
				mCallback.onCallback(2);
		}
		buildVertices();
	}

	/**
	 * Clears and draws the six sides, bound to their picking textures when isFBO, else to their
	 * side textures. A settling turn steps on in each visible frame.
	 */
	public void draw(GL10 gl, boolean isFBO) {
		// Only shown frames advance the turn; a picking pass draws the pose as it stands.
		if (mCompleting && !isFBO)
			stepRotate();

		int[] textureIds = isFBO
				? new int[] { mFBOTextureID_front, mFBOTextureID_back, mFBOTextureID_left, mFBOTextureID_right, mFBOTextureID_top, mFBOTextureID_bottom }
				: new int[] { mTextureID_front, mTextureID_back, mTextureID_left, mTextureID_right, mTextureID_top, mTextureID_bottom };

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glScalef(SCALE, SCALE, SCALE);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// One coordinate buffer serves all sides, since each side lists its corners in the same
		// order.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);

		for (int side = 0; side < 6; side++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[side]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffers[side]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		}

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
