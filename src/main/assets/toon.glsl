#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES inputImageTexture;
varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 topLeftTextureCoordinate;
varying vec2 topRightTextureCoordinate;
varying vec2 bottomTextureCoordinate;
varying vec2 bottomLeftTextureCoordinate;
varying vec2 bottomRightTextureCoordinate;
// Edges stronger than threshold are drawn black; colors are reduced to quantizationLevels steps.
uniform float threshold;
uniform float quantizationLevels;
float lum(vec2 coord) {
    return dot(texture2D(inputImageTexture, coord).rgb, vec3(0.299, 0.587, 0.114));
}
// Sobel gradient magnitude of the luminance.
float edge() {
    float tl = lum(topLeftTextureCoordinate);
    float t = lum(topTextureCoordinate);
    float tr = lum(topRightTextureCoordinate);
    float l = lum(leftTextureCoordinate);
    float r = lum(rightTextureCoordinate);
    float bl = lum(bottomLeftTextureCoordinate);
    float b = lum(bottomTextureCoordinate);
    float br = lum(bottomRightTextureCoordinate);
    float h = (bl + 2.0 * b + br) - (tl + 2.0 * t + tr);
    float v = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);
    return length(vec2(h, v));
}
void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 posterized = floor(color.rgb * quantizationLevels + 0.5) / quantizationLevels;
    float outline = 1.0 - step(threshold, edge());
    gl_FragColor = vec4(posterized * outline, color.a);
}
