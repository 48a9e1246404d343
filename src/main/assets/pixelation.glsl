#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
// imageWidthFactor/imageHeightFactor are 1/output size; pixel is the block size in pixels.
uniform float imageWidthFactor;
uniform float imageHeightFactor;
uniform float pixel;
void main() {
    vec2 block = max(vec2(pixel * imageWidthFactor, pixel * imageHeightFactor), vec2(0.0001));
    // Every fragment of a block samples the block's centre.
    vec2 coord = (floor(textureCoordinate / block) + 0.5) * block;
    gl_FragColor = texture2D(inputImageTexture, coord);
}
