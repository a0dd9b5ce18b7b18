// Normal-mapped, environment-reflecting shader for the menu room models, vertex stage
// (GLSL ES 1.00).
//
// Attributes (tightly packed, see C_Graphics.SetBumpData; filled by
// C_RenderBuffer.ComputeTangents):
//   a_Position 3 floats  object-space position
//   a_TexCoord 2 floats  texture coordinate (V already flipped for top-row-first images)
//   a_Normal   3 floats  unit face normal (flat shading)
//   a_Tangent  3 floats  dP/dU of the face, not normalised
//
// Uniforms (see C_Graphics.SetBumpShaderParams / SetModelViewFromMatrix):
//   u_Model    object space to the viewer-centred frame: world-aligned axes, no head rotation,
//              no eye offset. Lighting and the cube map lookup are done in this frame, so
//              reflections stay fixed to the room when the head turns.
//   u_MVMatrix View * Model: object space to this eye's space (a rigid transform)
//   u_MVP      Perspective * View * Model: object space to clip space
// The samplers u_Texture, u_NormalMap and u_CubeMap are in bump_fragment.

precision highp float;

attribute vec3 a_Position;
attribute vec2 a_TexCoord;
attribute vec3 a_Normal;
attribute vec3 a_Tangent;

uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;

varying vec2 v_TexCoord;
varying vec3 v_ViewRay;   // from this eye to the vertex, u_Model frame (not normalised)
varying vec3 v_Normal;    // u_Model frame
varying vec3 v_Tangent;   // u_Model frame, unit length (zero for a degenerate UV mapping)

void main()
{
    vec4 position = vec4(a_Position, 1.0);
    gl_Position = u_MVP * position;

    // The eye sits at the origin of eye space, so the eye-space position is the ray from the
    // eye to the vertex. Multiplying by the transpose of u_MVMatrix's rotation (its columns
    // dotted with the ray) takes that direction back to object space; u_Model then turns it
    // into the viewer-centred frame. The ray is affine in the position, so it interpolates
    // exactly across the triangle.
    vec3 eyeRay = (u_MVMatrix * position).xyz;
    vec3 objectRay = vec3(dot(eyeRay, u_MVMatrix[0].xyz),
                          dot(eyeRay, u_MVMatrix[1].xyz),
                          dot(eyeRay, u_MVMatrix[2].xyz));
    v_ViewRay = (u_Model * vec4(objectRay, 0.0)).xyz;

    v_Normal = normalize((u_Model * vec4(a_Normal, 0.0)).xyz);

    // Normalised here, at full precision: the tangent's length is 1 / (UV area) and can be far
    // beyond what a medium-precision fragment stage can hold.
    vec3 tangent = (u_Model * vec4(a_Tangent, 0.0)).xyz;
    float tangentLengthSquared = dot(tangent, tangent);
    v_Tangent = tangentLengthSquared > 1.0e-12 ? tangent * inversesqrt(tangentLengthSquared) : vec3(0.0);

    v_TexCoord = a_TexCoord;
}
