package com.solvelin.walls.DirectVideoWallpaper.gl.shapes;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.solvelin.walls.DirectVideoWallpaper.gl.GLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external OES texture on texture unit 0, fed by its SurfaceTexture, with the texture
 * coordinates of the GLSquare vertices. Needs a current GL context on the calling thread.
 */
public class GLTexture {

	private int textureId;
	private SurfaceTexture surfaceTexture;
	private FloatBuffer coordsBuffer;

	/**
	 * One (u, v) pair per GLSquare vertex, in its order: top-left, bottom-left, bottom-right,
	 * top-right.
	 */
	static private float textureCoords[] = { 0, 1, 0, 0, 1, 0, 1, 1 };

	public GLTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLHelper.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glTexParameteri(GLHelper.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLHelper.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLHelper.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLHelper.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLHelper.checkGlError("Texture init");

		surfaceTexture = new SurfaceTexture(textureId);

		// GL reads the raw bytes, so they must be in the device's native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(textureCoords.length * GLHelper.SIZEOF_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		coordsBuffer = bb.asFloatBuffer();
		coordsBuffer.put(textureCoords);
		coordsBuffer.position(0);
	}

	/**
	 * The caller releases it; delete() frees only the GL texture.
	 */
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * Points the sampler uniform at texture unit 0, where this texture is bound.
	 */
	public void bindTo(int samplerUniform) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLHelper.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniform1i(samplerUniform, 0);
	}

	public void bindCoordinatesTo(int coordinatesAttribute) {
		GLES20.glEnableVertexAttribArray(coordinatesAttribute);
		GLES20.glVertexAttribPointer(coordinatesAttribute, 2, GLES20.GL_FLOAT, false, 2 * GLHelper.SIZEOF_FLOAT, coordsBuffer);
	}

	public void delete() {
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
	}

}
