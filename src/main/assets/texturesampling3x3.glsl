// Vertex shader for 3x3 neighbourhood filters: passes the centre and its 8 neighbours, one texel
// (texelWidth x texelHeight, in texture coordinates) apart.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
uniform mat4 uSTMatrix;
uniform float texelWidth;
uniform float texelHeight;
varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 topLeftTextureCoordinate;
varying vec2 topRightTextureCoordinate;
varying vec2 bottomTextureCoordinate;
varying vec2 bottomLeftTextureCoordinate;
varying vec2 bottomRightTextureCoordinate;
void main() {
    gl_Position = position;
    vec2 tc = (uSTMatrix * inputTextureCoordinate).xy;
    vec2 dx = vec2(texelWidth, 0.0);
    vec2 dy = vec2(0.0, texelHeight);
    textureCoordinate = tc;
    leftTextureCoordinate = tc - dx;
    rightTextureCoordinate = tc + dx;
    topTextureCoordinate = tc - dy;
    topLeftTextureCoordinate = tc - dx - dy;
    topRightTextureCoordinate = tc + dx - dy;
    bottomTextureCoordinate = tc + dy;
    bottomLeftTextureCoordinate = tc - dx + dy;
    bottomRightTextureCoordinate = tc + dx + dy;
}
