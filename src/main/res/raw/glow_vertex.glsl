// Unlit "glow" shader for text, the cursor, menu pictures and menu backdrops, vertex stage
// (GLSL ES 1.00). Mostly drawn with additive blending (GL_ONE, GL_ONE).
//
// Attributes (tightly packed, see C_Graphics.SetGlowData):
//   a_Position 3 floats  object-space position
//   a_TexCoord 2 floats  texture coordinate
//   a_Color    4 floats  RGBA tint (text colour, brightness)
//
// Uniforms (see C_Graphics.SetGlowShaderParams / SetModelViewFromMatrix):
//   u_Model    object space to the viewer-centred frame (no head rotation, no eye offset)
//   u_MVMatrix View * Model: object space to this eye's space (the eye sits at the origin)
//   u_MVP      Perspective * View * Model: object space to clip space
//   u_Texture  (fragment stage) sampler on texture unit 0

precision highp float;

attribute vec3 a_Position;
attribute vec2 a_TexCoord;
attribute vec4 a_Color;

uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;

varying vec2 v_TexCoord;
varying vec4 v_Color;

// Glowing geometry that comes this close fades out instead of being cut by the near plane
// (0.1 in C_Graphics).
const float NEAR_FADE_START = 0.1;
const float NEAR_FADE_END = 0.3;

void main()
{
    vec4 position = vec4(a_Position, 1.0);
    gl_Position = u_MVP * position;

    // The nearer of the distance to this eye (what the near plane clips against) and the
    // distance to the centre of the head (identical for both eyes), so that both eyes begin
    // the fade together and neither sees a hard clip first.
    float eyeDistance = length((u_MVMatrix * position).xyz);
    float headDistance = length((u_Model * position).xyz);
    float fade = smoothstep(NEAR_FADE_START, NEAR_FADE_END, min(eyeDistance, headDistance));

    v_TexCoord = a_TexCoord;
    v_Color = a_Color * fade;
}
