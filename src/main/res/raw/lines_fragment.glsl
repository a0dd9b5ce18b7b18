// Flat-coloured shader for lines and vertex-coloured triangles, fragment stage (GLSL ES 1.00).
// Paired with lines_vertex. Writes the interpolated vertex colour; out-of-range tint values
// are clamped by the framebuffer.

#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec4 v_Color;

void main()
{
    gl_FragColor = v_Color;
}
