// Flat-coloured shader for GL_LINES (C_LineBuffer, the map preview wireframe) and for
// vertex-coloured triangles (C_RenderBuffer.RenderLineGlow, the teleport fade shape),
// vertex stage (GLSL ES 1.00).
//
// Attributes (tightly packed, see C_Graphics.SetLineData):
//   a_Position 3 floats  object-space position
//   a_Color    4 floats  RGBA vertex colour; the fade shape's tint can leave 0..1 and is
//                        passed on unclamped
//
// Uniforms (see C_Graphics.SetLineShaderParams / SetModelViewFromMatrix):
//   u_Model    object space to the viewer-centred frame (no head rotation, no eye offset)
//   u_MVMatrix View * Model: object space to this eye's space (the eye sits at the origin)
//   u_MVP      Perspective * View * Model: object space to clip space

precision highp float;

attribute vec3 a_Position;
attribute vec4 a_Color;

uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;

varying vec4 v_Color;

// Matches the near clip distance set in C_Graphics: geometry fades out over the last stretch
// before the near plane instead of being cut off there.
const float NEAR_CLIP = 0.1;
const float NEAR_FADE_END = 0.2;

// Depth cue for the wireframe: lines dim with distance from the viewer.
const float DEPTH_CUE_START = 6.0;
const float DEPTH_CUE_END = 30.0;
const float DEPTH_CUE_STRENGTH = 0.4;

void main()
{
    vec4 position = vec4(a_Position, 1.0);
    gl_Position = u_MVP * position;

    float eyeDistance = length((u_MVMatrix * position).xyz);
    float nearFade = smoothstep(NEAR_CLIP, NEAR_FADE_END, eyeDistance);

    // Measured in the u_Model frame, so both eyes see the same brightness and it does not
    // change as the head turns.
    float viewerDistance = length((u_Model * position).xyz);
    float depthCue = 1.0 - DEPTH_CUE_STRENGTH * smoothstep(DEPTH_CUE_START, DEPTH_CUE_END, viewerDistance);

    v_Color = vec4(a_Color.rgb * (nearFade * depthCue), a_Color.a * nearFade);
}
