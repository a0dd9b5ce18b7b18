// Main textured shader, fragment stage for pages of 64 textures (GLSL ES 1.00).
// Paired with multitex_vertex. C_Graphics picks this variant when GetMaxTextures() is 64.
//
// Uniforms: u_MultiTex0 .. u_MultiTex63 (sampler2D), sampler i reads texture unit i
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
uniform sampler2D u_MultiTex16;
uniform sampler2D u_MultiTex17;
uniform sampler2D u_MultiTex18;
uniform sampler2D u_MultiTex19;
uniform sampler2D u_MultiTex20;
uniform sampler2D u_MultiTex21;
uniform sampler2D u_MultiTex22;
uniform sampler2D u_MultiTex23;
uniform sampler2D u_MultiTex24;
uniform sampler2D u_MultiTex25;
uniform sampler2D u_MultiTex26;
uniform sampler2D u_MultiTex27;
uniform sampler2D u_MultiTex28;
uniform sampler2D u_MultiTex29;
uniform sampler2D u_MultiTex30;
uniform sampler2D u_MultiTex31;
uniform sampler2D u_MultiTex32;
uniform sampler2D u_MultiTex33;
uniform sampler2D u_MultiTex34;
uniform sampler2D u_MultiTex35;
uniform sampler2D u_MultiTex36;
uniform sampler2D u_MultiTex37;
uniform sampler2D u_MultiTex38;
uniform sampler2D u_MultiTex39;
uniform sampler2D u_MultiTex40;
uniform sampler2D u_MultiTex41;
uniform sampler2D u_MultiTex42;
uniform sampler2D u_MultiTex43;
uniform sampler2D u_MultiTex44;
uniform sampler2D u_MultiTex45;
uniform sampler2D u_MultiTex46;
uniform sampler2D u_MultiTex47;
uniform sampler2D u_MultiTex48;
uniform sampler2D u_MultiTex49;
uniform sampler2D u_MultiTex50;
uniform sampler2D u_MultiTex51;
uniform sampler2D u_MultiTex52;
uniform sampler2D u_MultiTex53;
uniform sampler2D u_MultiTex54;
uniform sampler2D u_MultiTex55;
uniform sampler2D u_MultiTex56;
uniform sampler2D u_MultiTex57;
uniform sampler2D u_MultiTex58;
uniform sampler2D u_MultiTex59;
uniform sampler2D u_MultiTex60;
uniform sampler2D u_MultiTex61;
uniform sampler2D u_MultiTex62;
uniform sampler2D u_MultiTex63;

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

    // An index outside 0..63 has no texture on this page.
    if (index < -0.5 || index > 63.5)
    {
        discard;
    }

    vec4 texel;
    if (index < 31.5)
    {
        if (index < 15.5)
        {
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
        }
        else
        {
            if (index < 23.5)
            {
                if (index < 19.5)
                {
                    if (index < 17.5)
                    {
                        if (index < 16.5)
                        {
                            texel = texture2D(u_MultiTex16, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex17, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 18.5)
                        {
                            texel = texture2D(u_MultiTex18, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex19, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 21.5)
                    {
                        if (index < 20.5)
                        {
                            texel = texture2D(u_MultiTex20, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex21, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 22.5)
                        {
                            texel = texture2D(u_MultiTex22, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex23, v_TexCoord);
                        }
                    }
                }
            }
            else
            {
                if (index < 27.5)
                {
                    if (index < 25.5)
                    {
                        if (index < 24.5)
                        {
                            texel = texture2D(u_MultiTex24, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex25, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 26.5)
                        {
                            texel = texture2D(u_MultiTex26, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex27, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 29.5)
                    {
                        if (index < 28.5)
                        {
                            texel = texture2D(u_MultiTex28, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex29, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 30.5)
                        {
                            texel = texture2D(u_MultiTex30, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex31, v_TexCoord);
                        }
                    }
                }
            }
        }
    }
    else
    {
        if (index < 47.5)
        {
            if (index < 39.5)
            {
                if (index < 35.5)
                {
                    if (index < 33.5)
                    {
                        if (index < 32.5)
                        {
                            texel = texture2D(u_MultiTex32, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex33, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 34.5)
                        {
                            texel = texture2D(u_MultiTex34, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex35, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 37.5)
                    {
                        if (index < 36.5)
                        {
                            texel = texture2D(u_MultiTex36, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex37, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 38.5)
                        {
                            texel = texture2D(u_MultiTex38, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex39, v_TexCoord);
                        }
                    }
                }
            }
            else
            {
                if (index < 43.5)
                {
                    if (index < 41.5)
                    {
                        if (index < 40.5)
                        {
                            texel = texture2D(u_MultiTex40, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex41, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 42.5)
                        {
                            texel = texture2D(u_MultiTex42, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex43, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 45.5)
                    {
                        if (index < 44.5)
                        {
                            texel = texture2D(u_MultiTex44, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex45, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 46.5)
                        {
                            texel = texture2D(u_MultiTex46, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex47, v_TexCoord);
                        }
                    }
                }
            }
        }
        else
        {
            if (index < 55.5)
            {
                if (index < 51.5)
                {
                    if (index < 49.5)
                    {
                        if (index < 48.5)
                        {
                            texel = texture2D(u_MultiTex48, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex49, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 50.5)
                        {
                            texel = texture2D(u_MultiTex50, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex51, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 53.5)
                    {
                        if (index < 52.5)
                        {
                            texel = texture2D(u_MultiTex52, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex53, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 54.5)
                        {
                            texel = texture2D(u_MultiTex54, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex55, v_TexCoord);
                        }
                    }
                }
            }
            else
            {
                if (index < 59.5)
                {
                    if (index < 57.5)
                    {
                        if (index < 56.5)
                        {
                            texel = texture2D(u_MultiTex56, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex57, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 58.5)
                        {
                            texel = texture2D(u_MultiTex58, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex59, v_TexCoord);
                        }
                    }
                }
                else
                {
                    if (index < 61.5)
                    {
                        if (index < 60.5)
                        {
                            texel = texture2D(u_MultiTex60, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex61, v_TexCoord);
                        }
                    }
                    else
                    {
                        if (index < 62.5)
                        {
                            texel = texture2D(u_MultiTex62, v_TexCoord);
                        }
                        else
                        {
                            texel = texture2D(u_MultiTex63, v_TexCoord);
                        }
                    }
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
