#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
uniform vec2 center;
uniform float radius;
// -1.0 .. 1.0: positive values magnify the centre, negative values pinch it.
uniform float scale;
// Height/width of the output, so the bulge stays round.
uniform float aspectRatio;
void main() {
    vec2 offset = textureCoordinate - center;
    float dist = length(vec2(offset.x, offset.y * aspectRatio));
    vec2 coord = textureCoordinate;
    if (dist < radius) {
        float percent = 1.0 - ((radius - dist) / radius) * scale;
        coord = center + offset * percent * percent;
    }
    gl_FragColor = texture2D(inputImageTexture, coord);
}
