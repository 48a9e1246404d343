#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
// Shows the image through a grid of round holes, 12 screen pixels apart.
void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec2 cell = mod(gl_FragCoord.xy, 12.0) - 6.0;
    float inside = 1.0 - smoothstep(4.5, 5.5, length(cell));
    gl_FragColor = vec4(color.rgb * inside, color.a);
}
