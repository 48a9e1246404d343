#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
// Number of levels kept per channel.
uniform float colorLevels;
void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(floor(color.rgb * colorLevels + 0.5) / colorLevels, color.a);
}
