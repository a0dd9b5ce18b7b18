// Unlit "glow" shader, fragment stage (GLSL ES 1.00). Paired with glow_vertex.
//
// Uniforms: u_Texture (sampler2D) on texture unit 0 (C_Graphics.SetGlowShaderParams).
// Texture colours are premultiplied by alpha when uploaded from bitmaps, so transparent
// texels are black and add nothing under additive blending.

#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_Texture;

varying vec2 v_TexCoord;
varying vec4 v_Color;

void main()
{
    gl_FragColor = texture2D(u_Texture, v_TexCoord) * v_Color;
}
