/*
 * Sets up an OpenGL ES 1.x off-screen render target through the GL_OES_framebuffer_object
 * extension, with a power-of-two RGBA texture as colour attachment and a 16-bit depth
 * renderbuffer. createFBO is the only way to get an instance: it checks extension support, rounds
 * the size, then builds the texture before the framebuffer, because the framebuffer attaches that
 * texture. Rendering goes to the texture between switchToFBO and resetFBO, which bind this
 * framebuffer or the window's framebuffer 0 and record that in an active flag. Missing support or
 * an incomplete framebuffer raises a RuntimeException.
 */
package com.melsavio.mc;

import com.melsavio.utility.Utility;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class FBO {

	private FBO() {
	}

	private GL mGL = null;

	private int mFramebuffer = 0;

	private int mFramebufferWidth = 0;

	private int mFramebufferHeight = 0;

	private int mTexture = 0;

	private boolean mActive = false;

	public int getWidth() {
		return mFramebufferWidth;
	}

	public int getHeight() {
		return mFramebufferHeight;
	}

	private int createTexture(GL10 gl, int frameBufferWidth,
			int frameBufferHeight) {

		int[] textures = new int[1];

		// Each bare glGetError reads and discards any pending error flag, so the one read after
		// glTexImage2D reports that call alone.
		gl.glGetError();
		gl.glGenTextures(1, textures, 0);
		int texture = textures[0];

		gl.glGetError();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

		gl.glGetError();
		// Passing null data allocates storage of the given size without filling it, ready to be
		// rendered into.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, frameBufferWidth,
				frameBufferHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		int error = gl.glGetError();

		Utility.logD("glError(glTexImage2D): code = " + error);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);

		return texture;
	}

	private int createFrameBuffer(GL10 gl, int width, int height, int textureId) {

		gl.glGetError();
		// The cast throws ClassCastException if the GL object does not implement the extension
		// pack.
		GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;

		int[] framebuffers = new int[1];

		gl.glGetError();
		gl11ep.glGenFramebuffersOES(1, framebuffers, 0);

		gl.glGetError();
		int framebuffer = framebuffers[0];

		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				framebuffer);
		gl.glGetError();

		int[] renderbuffers = new int[1];
		gl11ep.glGenRenderbuffersOES(1, renderbuffers, 0);

		int depthbuffer = renderbuffers[0];
		gl.glGetError();
		gl11ep.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
				depthbuffer);
		gl.glGetError();
		// Depth storage gets the same width and height as the texture, since the OES extension
		// requires attachments of equal size for a complete framebuffer.
		gl11ep.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
				GL11ExtensionPack.GL_DEPTH_COMPONENT16, width, height);
		gl.glGetError();
		gl11ep.glFramebufferRenderbufferOES(
				GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES,
				GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);
		gl.glGetError();
		gl11ep.glFramebufferTexture2DOES(
				GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,
				textureId, 0);
		gl.glGetError();

		int status = gl11ep
				.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);

		if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
			throw new RuntimeException("Framebuffer is not complete: "
					+ Integer.toHexString(status));
		}

		// switch back to window buffer
		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

		return framebuffer;
	}

	public void switchToFBO(GL10 gl) {
		checkFBOSupport(gl);

		// A framebuffer name of zero would bind the window buffer, so it is refused here.
		if (mFramebuffer == 0) {
			Utility.logD("Framebuffer is not available.");
			throw new RuntimeException("Framebuffer is not available!");
		}

		GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				mFramebuffer);

		// The flag only mirrors calls made through this object; binds done elsewhere do not change
		// it.
		mActive = true;
	}

	public void resetFBO(GL10 gl) {

		checkFBOSupport(gl);

		GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

		mActive = false;
	}

	public boolean isActive() {
		return mActive;
	}

	public static void checkFBOSupport(GL10 gl) {
		if (!checkIfContextSupportsFrameBufferObject(gl)) {
			Utility.logD("mContextSupportsFrameBufferObject = false.");
			throw new RuntimeException(
					"mContextSupportsFrameBufferObject = false!");
		} else {

			Utility.logD("mContextSupportsFrameBufferObject = true.");
		}
	}

	// Returns the power of two just above the highest set bit of val
	private static int findBestMatch(int val) {
		// Counts the bits up to the highest set one: 300 has 9 bits and gives 512, 256 also gives
		// 512, and 0 or any negative value gives 1.
		int n = 0;
		int temp = val;
		while (temp > 0) {
			temp >>= 1;
			n++;
		}

		return 1 << n;
	}

	public static FBO createFBO(GL10 gl, int frameBufferWidth,
			int frameBufferHeight, int textureId) {

		checkFBOSupport(gl);

		FBO fbo = new FBO();

		if (fbo == null) {
			Utility.logD("Failed to create FBO Object: maybe no enough memory available.");
			return null;
		}

		fbo.mGL = gl;

		// Each side is rounded on its own, so a 480 by 800 request becomes 512 by 1024.
		frameBufferWidth = findBestMatch(frameBufferWidth);
		frameBufferHeight = findBestMatch(frameBufferHeight);

		fbo.mFramebufferWidth = frameBufferWidth;
		fbo.mFramebufferHeight = frameBufferHeight;

		gl.glGetError();
		fbo.mTexture = fbo.createTexture(gl, frameBufferWidth,
				frameBufferHeight);

		gl.glGetError();
		fbo.mFramebuffer = fbo.createFrameBuffer(gl, frameBufferWidth,
				frameBufferHeight, fbo.mTexture);

		return fbo;
	}

	public static boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
		return checkIfContextSupportsExtension(gl, "GL_OES_framebuffer_object");
	}

	public static boolean checkIfContextSupportsExtension(GL10 gl,
			String extension) {
		// Padding both the extension list and the name with spaces means only a whole token
		// matches, so a longer extension name that merely starts with this one is not mistaken for
		// it.
		String extString = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		return extString.indexOf(" " + extension + " ") >= 0;
	}
}
