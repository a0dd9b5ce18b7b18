// Main textured shader, fragment stage for pages of 16 textures (GLSL ES 1.00).
// Paired with multitex_vertex. C_Graphics picks this variant when GetMaxTextures() is 16.
//
// Uniforms: u_MultiTex0 .. u_MultiTex15 (sampler2D), sampler i reads texture unit i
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
uniform sampler2D u_MultiTex2;
uniform sampler2D u_MultiTex3;
uniform sampler2D u_MultiTex4;
uniform sampler2D u_MultiTex5;
uniform sampler2D u_MultiTex6;
uniform sampler2D u_MultiTex7;
uniform sampler2D u_MultiTex8;
uniform sampler2D u_MultiTex9;
uniform sampler2D u_MultiTex10;
uniform sampler2D u_MultiTex11;
uniform sampler2D u_MultiTex12;
uniform sampler2D u_MultiTex13;
uniform sampler2D u_MultiTex14;
uniform sampler2D u_MultiTex15;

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

    // An index outside 0..15 has no texture on this page.
    if (index < -0.5 || index > 15.5)
    {
        discard;
    }

    vec4 texel;
    if (index < 7.5)
    {
        if (index < 3.5)
        {
            if (index < 1.5)
            {
                if (index < 0.5)
                {
                    texel = texture2D(u_MultiTex0, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex1, v_TexCoord);
                }
            }
            else
            {
                if (index < 2.5)
                {
                    texel = texture2D(u_MultiTex2, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex3, v_TexCoord);
                }
            }
        }
        else
        {
            if (index < 5.5)
            {
                if (index < 4.5)
                {
                    texel = texture2D(u_MultiTex4, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex5, v_TexCoord);
                }
            }
            else
            {
                if (index < 6.5)
                {
                    texel = texture2D(u_MultiTex6, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex7, v_TexCoord);
                }
            }
        }
    }
    else
    {
        if (index < 11.5)
        {
            if (index < 9.5)
            {
                if (index < 8.5)
                {
                    texel = texture2D(u_MultiTex8, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex9, v_TexCoord);
                }
            }
            else
            {
                if (index < 10.5)
                {
                    texel = texture2D(u_MultiTex10, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex11, v_TexCoord);
                }
            }
        }
        else
        {
            if (index < 13.5)
            {
                if (index < 12.5)
                {
                    texel = texture2D(u_MultiTex12, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex13, v_TexCoord);
                }
            }
            else
            {
                if (index < 14.5)
                {
                    texel = texture2D(u_MultiTex14, v_TexCoord);
                }
                else
                {
                    texel = texture2D(u_MultiTex15, v_TexCoord);
                }
            }
        }
    }

    if (texel.a < ALPHA_CUTOFF)
    {
        discard;
    }

    gl_FragColor = texel * v_Color;
}
