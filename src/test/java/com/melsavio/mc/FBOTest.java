/*
 * Checks FBO against StandInGL: support needs the exact extension name among the space-separated
 * names from glGetString, and createFBO turns the requested size into powers of two.
 */
package com.melsavio.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FBOTest {
	private final StandInGL standIn = new StandInGL();
	private final GL10 gl = standIn.gl();

	@Test
	public void extensionMustMatchAWholeName() {
		// GL_OES_framebuffer_object appears here only as the start of a longer name, so a plain
		// substring test would pass while the whole-name check must fail.
		standIn.extensions = "GL_OES_framebuffer_object_extra GL_OES_depth24";
		assertFalse(FBO.checkIfContextSupportsFrameBufferObject(gl));
		try {
			// Without the extension, createFBO must throw a RuntimeException rather than return a
			// buffer.
			FBO.createFBO(gl, 480, 800, 0);
			fail("created without the extension");
		} catch (RuntimeException expected) {
		}
		standIn.extensions = "GL_OES_depth24 GL_OES_framebuffer_object";
		assertTrue(FBO.checkIfContextSupportsFrameBufferObject(gl));
	}

	@Test
	public void sizesRoundUpToPowersOfTwoAndBindingSwitches() {
		// A width of 480 becomes 512, and a height of exactly 512 is expected as 1024.
		FBO fbo = FBO.createFBO(gl, 480, 512, 0);
		assertEquals(512, fbo.getWidth());
		assertEquals(1024, fbo.getHeight());
		// switchToFBO binds the buffer and resetFBO unbinds it, and isActive follows each change.
		fbo.switchToFBO(gl);
		assertTrue(fbo.isActive());
		fbo.resetFBO(gl);
		assertFalse(fbo.isActive());
	}
}
