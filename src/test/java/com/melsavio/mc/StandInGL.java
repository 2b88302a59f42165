/*
 * Builds a GL10 as a java.lang.reflect.Proxy that also implements GL11 and GL11ExtensionPack, so
 * code that casts the GL to either one finds the methods it calls. The handler tracks the bound
 * framebuffer, texture and vertex buffer, and copies them into a Draw on each glDrawArrays. Tests
 * set extensions and pixelArgb and read draws and deletedTextures directly. Calls it does not name
 * return 0, false or null according to their return type.
 */
package com.melsavio.mc;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * A stand-in GL for driving the cube's renderer where no GL runs: it hands out ids, records each
 * quad drawn (framebuffer, texture, corners), and reads back the pixel colour that a test sets.
 */
class StandInGL {
	/**
	 * One glDrawArrays call: the framebuffer and texture bound at that moment, and a copy of the
	 * vertex coordinates, three floats per corner.
	 */
	static class Draw {
		int framebuffer;
		int texture;
		float[] vertices;
	}

	/**
	 * Returned for every glGetString call, whatever name is asked for; FBOTest changes it to test
	 * the extension check.
	 */
	String extensions = "GL_OES_framebuffer_object";
	/**
	 * The ARGB colour that glReadPixels hands back for any read.
	 */
	int pixelArgb = 0;
	final List<Draw> draws = new ArrayList<Draw>();
	final List<Integer> deletedTextures = new ArrayList<Integer>();
	/**
	 * Ids start at 1, so none is 0, which GL reserves for the default framebuffer and for no
	 * texture; lastVisibleQuad relies on this.
	 */
	private int nextId = 1;
	private int framebuffer = 0;
	private int texture = 0;
	private FloatBuffer vertices;

	GL10 gl() {
		return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "glGetString":
						return extensions;
					case "glGenTextures":
					case "glGenFramebuffersOES":
					case "glGenRenderbuffersOES":
						((int[]) args[1])[(Integer) args[2]] = nextId++;
						return null;
					case "glDeleteTextures":
						deletedTextures.add(((int[]) args[1])[(Integer) args[2]]);
						return null;
					case "glCheckFramebufferStatusOES":
						// Every framebuffer reports complete, so FBO creation succeeds whenever
						// the extension is listed.
						return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
					case "glBindFramebufferOES":
						framebuffer = (Integer) args[1];
						return null;
					case "glBindTexture":
						texture = (Integer) args[1];
						return null;
					case "glVertexPointer":
						// Keeps a reference to the buffer, as GL only records the pointer here.
						// The copy is made at draw time, when the data is actually used.
						vertices = (FloatBuffer) args[3];
						return null;
					case "glDrawArrays":
						Draw draw = new Draw();
						draw.framebuffer = framebuffer;
						draw.texture = texture;
						// Copies through a duplicate so the caller's buffer position stays
						// unchanged; limit gives the length, for example 12 floats for a quad.
						draw.vertices = new float[vertices.limit()];
						vertices.duplicate().get(draw.vertices);
						draws.add(draw);
						return null;
					case "glReadPixels":
						ByteBuffer pixels = (ByteBuffer) args[6];
						// Writes the colour in R, G, B, A byte order and rewinds the buffer, so
						// the caller reads from the start. For 0xFF808080 the bytes are 80, 80, 80
						// and FF in hex.
						pixels.put(new byte[] { (byte) (pixelArgb >> 16), (byte) (pixelArgb >> 8), (byte) pixelArgb,
								(byte) (pixelArgb >>> 24) });
						pixels.position(0);
						return null;
					}
					Class<?> type = method.getReturnType();
					// Any other call, such as glEnable or glClear, does nothing, and returns 0 or
					// false if it must return a value.
					return type == int.class ? 0 : type == boolean.class ? false : null;
				});
	}

	/** The last quad drawn with the texture, outside the picking framebuffer. */
	float[] lastVisibleQuad(int textureId) {
		// Searches from the end so the newest matching draw wins; the result is null when the
		// texture was never drawn on screen.
		for (int n = draws.size() - 1; n >= 0; n--) {
			if (draws.get(n).texture == textureId && draws.get(n).framebuffer == 0)
				return draws.get(n).vertices;
		}
		return null;
	}

	/** True when each corner of the quad lies on the front, z = 1. */
	static boolean facesFront(float[] quad) {
		// Starting at index 2 and stepping by 3 visits the z of each x, y, z corner. The 1e-4
		// tolerance absorbs rounding left by the rotation.
		for (int n = 2; n < quad.length; n += 3) {
			if (Math.abs(quad[n] - 1) > 1e-4)
				return false;
		}
		return true;
	}
}
