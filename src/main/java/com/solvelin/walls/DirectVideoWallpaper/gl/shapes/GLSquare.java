package com.solvelin.walls.DirectVideoWallpaper.gl.shapes;

import android.opengl.GLES20;

import com.solvelin.walls.DirectVideoWallpaper.gl.GLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A square drawn as two triangles.
 */
public class GLSquare {

	private FloatBuffer vertexBuffer;
	private ShortBuffer drawListBuffer;

	public GLSquare() {
		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(
		// (# of indices * 2 bytes per short)
				drawOrder.length * GLHelper.SIZEOF_SHORT);
		// GL reads the raw bytes of this buffer, so they must be in the device's native byte
		// order.
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(drawOrder);
		// Rewind so glDrawElements starts reading at the first index.
		drawListBuffer.position(0);

		// initialize vertex byte buffer for shape coordinates
		ByteBuffer bb = ByteBuffer.allocateDirect(
		// (# of coordinate values * 4 bytes per float)
				squareCoords.length * GLHelper.SIZEOF_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(squareCoords);
		// Rewind so glVertexAttribPointer starts at the first coordinate.
		vertexBuffer.position(0);
	}

	/**
	 * Must stay declared above squareCoords, whose initializer reads it.
	 */
	static private float squareSize = 1f;

	static private float squareCoords[] = {
			// 4 vertices that draw a square
			// (a square of size 2, centered at zero, on XY plane)

			-squareSize, // x1
			squareSize, // .y1
			0, // .z1
			-squareSize, // x2
			-squareSize, // .y2
			0, // .z2
			squareSize, // x3
			-squareSize, // .y3
			0, // .z3
			squareSize, // x4
			squareSize, // .y4
			0 // .z4
	};

	/**
	 * Two counter-clockwise triangles sharing the 0-2 diagonal: top-left, bottom-left,
	 * bottom-right, then top-left, bottom-right, top-right.
	 */
	static private short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw
																// vertices

	public void bindTo(int myPositionHandle) {
		// Pass the vertex data to the position attribute of our shader
		// Enable the handle
		GLES20.glEnableVertexAttribArray(myPositionHandle);
		// Pass in our vertices to the position attribute
		GLES20.glVertexAttribPointer(myPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * GLHelper.SIZEOF_FLOAT,
				vertexBuffer);
	}

	/**
	 * Expects bindTo to have set up the position attribute first; draws 6 indices.
	 */
	public void draw() {
		// Draw the square
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT,
				drawListBuffer);
	}

}
