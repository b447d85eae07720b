/*
 * Builds a GLSL program whose fragment shader is specialised by putting #define lines in front of
 * fragment.glsl for each effect setting that differs from the defaults. After every link it looks
 * up the attribute and uniform locations. The constructor compiles with default settings.
 * updateEffectsParams later recompiles the fragment shader in place, relinks, and uploads the
 * effect uniforms, so the shader source and the uniform values are always refreshed together.
 */
package com.solvelin.walls.DirectVideoWallpaper.gl;

import android.opengl.GLES20;

public class EffectsShaderProgram extends ShaderProgram {

	public static class EffectsParams {
		public static final EffectsParams DEFAULTS = new EffectsParams();

		public int presetNum = 0;
		public float brightness = 0.0f, contrast = 0f, saturation = 1.0f;
		public boolean timeofday = false;

		/**
		 * Floats are compared exactly, so a brightness of 0.0001 already counts as a non-default
		 * setting.
		 */
		public boolean isIdentity() {
			return presetNum == DEFAULTS.presetNum && brightness == DEFAULTS.brightness && contrast == DEFAULTS.contrast && saturation == DEFAULTS.saturation && timeofday == DEFAULTS.timeofday;
		}

		@Override
		public String toString() {
			return "{EffectsParams presetNum=" + presetNum + ", brightness=" + brightness + ", contrast=" + contrast + ", saturation=" + saturation + ", timeofday="
					+ timeofday + "}";
		}
	}

	protected static String loadFragmentShaderSource(EffectsParams effectsParams) {
		if (effectsParams == null)
			effectsParams = EffectsParams.DEFAULTS;

		StringBuffer shaderSource = new StringBuffer();
		// The preset define is always emitted, even for preset 0, so the shader can rely on it
		// existing.
		shaderSource.append("#define EFFECTS_PRESET_NUM " + effectsParams.presetNum + "\n");

		// An unchanged setting emits no define, which lets the shader leave that effect's code
		// out; for example, a brightness of exactly 0.0 skips it.
		if (effectsParams.brightness != EffectsParams.DEFAULTS.brightness)
			shaderSource.append("#define EFFECTS_BRIGHTNESS_ON\n");

		if (effectsParams.contrast != EffectsParams.DEFAULTS.contrast)
			shaderSource.append("#define EFFECTS_CONTRAST_ON\n");

		if (effectsParams.saturation != EffectsParams.DEFAULTS.saturation)
			shaderSource.append("#define EFFECTS_SATURATION_ON\n");

		if (effectsParams.timeofday != EffectsParams.DEFAULTS.timeofday)
			shaderSource.append("#define EFFECTS_TIMEOFDAY_ON\n");

		// The defines come before the file body so the preprocessor sees them before any #ifdef in
		// it.
		shaderSource.append(loadShaderSource("shaders/fragment.glsl"));
		return shaderSource.toString();
	}

	public EffectsShaderProgram() {
		super(loadShaderSource("shaders/vertex.glsl"), loadFragmentShaderSource(null));
	}

	// Handles to all shader program vars (attributes and uniforms)
	public int uTexTransform, uPosTransform, uScreenSize;
	public int aPosition, aTexCoordinate;
	public int uTexture; // GL_TEXTURE_EXTERNAL_OES
	protected int uEffectsPresetNum;
	protected int uEffectsBrightness, uEffectsContrastMult, uEffectsSaturation;
	protected int uEffectsTimeOfDayYuvDelta;

	@Override
	protected void onProgramLinked() {
		// Locations are re-queried after each link because a relink can move them. A uniform that
		// was compiled out by the defines gets -1, and GL silently ignores glUniform calls on -1.
		uTexTransform = GLES20.glGetUniformLocation(shaderProgram, "uTexTransform");
		uPosTransform = GLES20.glGetUniformLocation(shaderProgram, "uPosTransform");
		aPosition = GLES20.glGetAttribLocation(shaderProgram, "aPosition");
		aTexCoordinate = GLES20.glGetAttribLocation(shaderProgram, "aTexCoordinate");
		uTexture = GLES20.glGetUniformLocation(shaderProgram, "uTexture");
		uScreenSize = GLES20.glGetUniformLocation(shaderProgram, "uScreenSize");
		uEffectsPresetNum = GLES20.glGetUniformLocation(shaderProgram, "uEffectsPresetNum");
		uEffectsBrightness = GLES20.glGetUniformLocation(shaderProgram, "uEffectsBrightness");
		uEffectsContrastMult = GLES20.glGetUniformLocation(shaderProgram, "uEffectsContrastMult");
		uEffectsSaturation = GLES20.glGetUniformLocation(shaderProgram, "uEffectsSaturation");
		uEffectsTimeOfDayYuvDelta = GLES20.glGetUniformLocation(shaderProgram, "uEffectsTimeOfDayYuvDelta");
	}

	public void updateEffectsParams(EffectsParams effectsParams) {
		// update shader string and relink the program
		_compileShaderSource(fragmentShaderHandle, loadFragmentShaderSource(effectsParams));
		_linkProgram();

		// For example, contrast 0.5 gives 1/(1-0.5)=2, contrast -0.5 gives 0.5, and contrast 0
		// gives 1, which leaves the image unchanged.
		float contrastMult = effectsParams.contrast > 0 ? 1 / (1 - effectsParams.contrast) : effectsParams.contrast + 1;

		// update uniform params
		GLES20.glUniform1i(uEffectsPresetNum, effectsParams.presetNum);
		GLES20.glUniform1f(uEffectsBrightness, effectsParams.brightness);
		GLES20.glUniform1f(uEffectsContrastMult, contrastMult);
		GLES20.glUniform1f(uEffectsSaturation, effectsParams.saturation);
	}

}
