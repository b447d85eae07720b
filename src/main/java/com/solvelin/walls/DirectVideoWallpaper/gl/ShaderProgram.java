package com.solvelin.walls.DirectVideoWallpaper.gl;

import static android.opengl.GLES20.*;

import com.solvelin.walls.DirectVideoWallpaper.utils.AndroidHelper;

/**
 * Owns one vertex shader, one fragment shader and the program they are attached to. delete() frees
 * all three. All calls need a current GL context on the calling thread.
 */
public class ShaderProgram {

	// Reads a shader source file as a resource
	protected static String loadShaderSource(String shaderFile) {
		return AndroidHelper.loadResourceAsString(ShaderProgram.class, shaderFile);
	}

	protected boolean invalidatedVarHandles = true; // flag to indicate new compile/link

	protected int vertexShaderHandle; // Handle to vertex shader; it's not updated
	protected int fragmentShaderHandle;

	protected int shaderProgram; // Linked program ID

	// Helper method used to recompile a shader with new source
	protected void _compileShaderSource(int shaderHandle, String shaderSource) {
		// Compile shaders
		glShaderSource(shaderHandle, shaderSource);
		glCompileShader(shaderHandle);
		int[] isCompiled = new int[1];
		glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, isCompiled, 0);
		if (isCompiled[0] != GL_TRUE) { // check that compile succeeded
			throw new RuntimeException("Error while compiling shader: " + glGetShaderInfoLog(shaderHandle));
		}
	}

	/**
	 * onProgramLinked runs only after a successful link, because attribute and uniform locations
	 * are only valid for the current link.
	 */
	protected void _linkProgram() {
		// Link shader program
		glLinkProgram(shaderProgram);
		GLHelper.checkGlError("Shader program compile");
		int[] isLinked = new int[1];
		glGetProgramiv(shaderProgram, GL_LINK_STATUS, isLinked, 0);
		if (isLinked[0] != GL_TRUE) {
			throw new RuntimeException("Error while linking program: " + glGetProgramInfoLog(shaderProgram));
		}

		onProgramLinked();
	}

	protected void onProgramLinked() {

	}

	// Shader program constructor; supply with shader source code
	public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
		vertexShaderHandle = glCreateShader(GL_VERTEX_SHADER);
		_compileShaderSource(vertexShaderHandle, vertexShaderSource);

		fragmentShaderHandle = glCreateShader(GL_FRAGMENT_SHADER);
		_compileShaderSource(fragmentShaderHandle, fragmentShaderSource);

		// Create shader program with shaders
		shaderProgram = glCreateProgram();
		glAttachShader(shaderProgram, vertexShaderHandle);
		glAttachShader(shaderProgram, fragmentShaderHandle);
		// This calls onProgramLinked from inside the superclass constructor, before subclass field
		// initializers run. A subclass field given an initializer would overwrite the handle
		// stored here.
		_linkProgram();
	}

	public void use() {
		glUseProgram(shaderProgram);
	}

	public void delete() {
		glDeleteProgram(shaderProgram);
		glDeleteShader(vertexShaderHandle);
		glDeleteShader(fragmentShaderHandle);
	}
}
