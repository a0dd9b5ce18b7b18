// Main textured shader, vertex stage (GLSL ES 1.00).
// Paired with one of the multitex_fragment_N shaders, where N is the number of sampler
// uniforms (texture units) one render-buffer page may use.
//
// Attributes (tightly packed float arrays, see C_Graphics.SetMainData):
//   a_Position     3 floats  object-space position
//   a_Firefly      3 floats  per-vertex "push" direction: unit length for map walls (along the
//                            wall, away from its middle) and floor polygons (outward corner
//                            bisector), zero for everything else
//   a_Color        4 floats  vertex light / tint: (l, l, l, 1) with l the sector light level,
//                            or an RGBA tint written by C_RenderBuffer.TintColors
//   a_TexCoord     2 floats  texture coordinate (repeats outside 0..1 on walls and flats)
//   a_TextureIndex 1 float   in-page texture slot: 0..N-1 picks u_MultiTex0..u_MultiTex(N-1)
//
// Uniforms (see C_Graphics.SetShaderParams / SetModelViewFromMatrix):
//   u_Model    the matrix handed to SetModelViewFromMatrix: object space to the
//              viewer-centred frame (the player's translation; no head rotation, no eye offset)
//   u_MVMatrix View * Model: object space to this eye's space (the eye sits at the origin)
//   u_MVP      Perspective * View * Model: object space to clip space
//   u_Texture  texture unit of the page's first texture (the unit of u_MultiTex0); always 0

precision highp float;

attribute vec3 a_Position;
attribute vec3 a_Firefly;
attribute vec4 a_Color;
attribute vec2 a_TexCoord;
attribute float a_TextureIndex;

uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;
uniform int u_Texture;

varying vec4 v_Color;
varying vec2 v_TexCoord;
varying float v_TextureIndex;

// Vertices are pushed along a_Firefly by this much per unit of distance from the eye, which
// keeps the push at well under a pixel (about 0.06 degrees) at any range. That is enough to
// close the hairline cracks where wall ends and floor edges meet, without visibly moving
// anything.
const float SEAM_PUSH_PER_UNIT = 0.001;

// Light diminishing: the darker a vertex's light level, the more it fades with horizontal
// distance from the viewer. Fully lit vertices (sky, icons, glowing things) are untouched.
const float DIMINISH_START = 4.0;      // world units (about 130 map units)
const float DIMINISH_RANGE = 40.0;     // world units to the full effect
const float DIMINISH_STRENGTH = 0.75;  // fraction of (1 - light level) removed at full range

void main()
{
    vec4 position = vec4(a_Position, 1.0);

    // Seam closing, scaled by the distance from this eye.
    float eyeDistance = length((u_MVMatrix * position).xyz);
    position.xyz += a_Firefly * (SEAM_PUSH_PER_UNIT * eyeDistance);

    gl_Position = u_MVP * position;

    // The u_Model frame is centred on the viewer but ignores head rotation and eye offset, so
    // this distance is the same for both eyes and does not change when the head turns.
    vec3 viewerPosition = (u_Model * position).xyz;
    float horizontalDistance = length(viewerPosition.xz);
    float distanceFactor = clamp((horizontalDistance - DIMINISH_START) / DIMINISH_RANGE, 0.0, 1.0);
    float brightest = max(a_Color.r, max(a_Color.g, a_Color.b));
    float shade = 1.0 - DIMINISH_STRENGTH * distanceFactor * clamp(1.0 - brightest, 0.0, 1.0);
    v_Color = vec4(a_Color.rgb * shade, a_Color.a);

    v_TexCoord = a_TexCoord;

    // Indices are whole numbers stored as floats; rounding here lets the fragment stage compare
    // against half-way thresholds without interpolation error. The index is relative to the
    // unit that holds u_MultiTex0.
    v_TextureIndex = floor(a_TextureIndex + 0.5) - float(u_Texture);
}
