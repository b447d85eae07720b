// EffectsShaderProgram prepends the #define lines: EFFECTS_PRESET_NUM (0 original, 1 sepia,
// 2 grayscale, 3 night vision) always; EFFECTS_BRIGHTNESS_ON, EFFECTS_CONTRAST_ON,
// EFFECTS_SATURATION_ON and EFFECTS_TIMEOFDAY_ON only for the effects in use.
#extension GL_OES_EGL_image_external : require
precision mediump float;

uniform samplerExternalOES uTexture;
uniform vec2 uScreenSize; // surface size in pixels
uniform int uEffectsPresetNum; // the preset itself is chosen by EFFECTS_PRESET_NUM
uniform float uEffectsBrightness; // offset added to each channel
uniform float uEffectsContrastMult; // multiplier around mid-grey
uniform float uEffectsSaturation; // 0 grey, 1 unchanged
uniform vec4 uEffectsTimeOfDayYuvDelta; // x: relative luma change, y/z: U/V offsets, w: chroma reduction

varying vec2 vTexCoordinate;

const vec3 LUMA = vec3(0.299, 0.587, 0.114);

void main() {
	vec3 color = texture2D(uTexture, vTexCoordinate).rgb;

#if EFFECTS_PRESET_NUM == 1
	// sepia
	color = vec3(dot(color, vec3(0.393, 0.769, 0.189)), dot(color, vec3(0.349, 0.686, 0.168)), dot(color, vec3(0.272, 0.534, 0.131)));
#elif EFFECTS_PRESET_NUM == 2
	// grayscale
	color = vec3(dot(color, LUMA));
#elif EFFECTS_PRESET_NUM == 3
	// night vision: brightened green luma, darker toward the edges
	vec2 fromCenter = gl_FragCoord.xy / uScreenSize - 0.5;
	color = vec3(0.1, 1.0, 0.2) * min(dot(color, LUMA) * 1.8, 1.0) * (1.0 - dot(fromCenter, fromCenter));
#endif

#ifdef EFFECTS_BRIGHTNESS_ON
	color += uEffectsBrightness;
#endif

#ifdef EFFECTS_CONTRAST_ON
	color = (color - 0.5) * uEffectsContrastMult + 0.5;
#endif

#ifdef EFFECTS_SATURATION_ON
	color = mix(vec3(dot(color, LUMA)), color, uEffectsSaturation);
#endif

#ifdef EFFECTS_TIMEOFDAY_ON
	// BT.601 RGB <-> YUV (column-major)
	vec3 yuv = mat3(0.299, -0.14713, 0.615, 0.587, -0.28886, -0.51499, 0.114, 0.436, -0.10001) * color;
	yuv.x *= 1.0 + uEffectsTimeOfDayYuvDelta.x;
	yuv.yz = (yuv.yz + uEffectsTimeOfDayYuvDelta.yz) * (1.0 - uEffectsTimeOfDayYuvDelta.w);
	color = mat3(1.0, 1.0, 1.0, 0.0, -0.39465, 2.03211, 1.13983, -0.58060, 0.0) * yuv;
#endif

	gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
