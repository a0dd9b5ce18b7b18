// Main textured shader, fragment stage for pages of 2 textures (GLSL ES 1.00).
// Paired with multitex_vertex. C_Graphics picks this variant when GetMaxTextures() is 2.
//
// Uniforms: u_MultiTex0 .. u_MultiTex1 (sampler2D), sampler i reads texture unit i
// (C_Graphics.SetShaderParams). C_RenderBufferManager binds the page's textures to those units.
//
// The texture is chosen by v_TextureIndex with a tree of comparisons: GLSL ES 1.00 fragment
// shaders may only index sampler arrays with constant expressions. The index is constant over
// each triangle, so every branch is taken uniformly across a pixel quad and mipmap selection
// stays well defined.

#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;   // wall and flat texture coordinates repeat far beyond 0..1
#else
precision mediump float;
#endif

uniform sampler2D u_MultiTex0;
uniform sampler2D u_MultiTex1;

varying vec4 v_Color;
varying vec2 v_TexCoord;
varying float v_TextureIndex;

// Texels below this alpha are holes (masked walls, sprites): they are discarded so they write
// neither colour nor depth. C_TextureManager.FixTransparentPixels gives holes alpha 0x80 (0.502)
// and the colour of their solid neighbours, so the cutoff lies above that.
const float ALPHA_CUTOFF = 0.6;

void main()
{
    float index = v_TextureIndex;

    // An index outside 0..1 has no texture on this page.
    if (index < -0.5 || index > 1.5)
    {
        discard;
    }

    vec4 texel;
    if (index < 0.5)
    {
        texel = texture2D(u_MultiTex0, v_TexCoord);
    }
    else
    {
        texel = texture2D(u_MultiTex1, v_TexCoord);
    }

    if (texel.a < ALPHA_CUTOFF)
    {
        discard;
    }

    gl_FragColor = texel * v_Color;
}
