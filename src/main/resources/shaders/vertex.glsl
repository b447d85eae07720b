// Positions go through uPosTransform (the renderer's cover fit), texture coordinates through
// uTexTransform (the SurfaceTexture's transform matrix).
attribute vec4 aPosition;
attribute vec4 aTexCoordinate;

uniform mat4 uPosTransform;
uniform mat4 uTexTransform;

varying vec2 vTexCoordinate;

void main() {
	vTexCoordinate = (uTexTransform * aTexCoordinate).xy;
	gl_Position = uPosTransform * aPosition;
}
