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
// Uploaded untransposed, so convolutionMatrix[i][j] is element 3*i+j of the Java kernel: the
// weight of the neighbour in row i (0 = top) and column j (0 = left).
uniform mat3 convolutionMatrix;
vec3 convolve() {
    mat3 m = convolutionMatrix;
    return texture2D(inputImageTexture, topLeftTextureCoordinate).rgb * m[0][0]
         + texture2D(inputImageTexture, topTextureCoordinate).rgb * m[0][1]
         + texture2D(inputImageTexture, topRightTextureCoordinate).rgb * m[0][2]
         + texture2D(inputImageTexture, leftTextureCoordinate).rgb * m[1][0]
         + texture2D(inputImageTexture, textureCoordinate).rgb * m[1][1]
         + texture2D(inputImageTexture, rightTextureCoordinate).rgb * m[1][2]
         + texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb * m[2][0]
         + texture2D(inputImageTexture, bottomTextureCoordinate).rgb * m[2][1]
         + texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb * m[2][2];
}
// The Laplacian kernel sums to zero: flat areas become black, edges bright.
void main() {
    gl_FragColor = vec4(clamp(abs(convolve()), 0.0, 1.0), 1.0);
}
