// Normal-mapped, environment-reflecting shader, fragment stage (GLSL ES 1.00).
// Paired with bump_vertex.
//
// Uniforms (C_Graphics.SetBumpData):
//   u_Texture   sampler2D   on unit 0: diffuse colour (lighting is already baked in)
//   u_NormalMap sampler2D   on unit 1: tangent-space normal, RGB = XYZ * 0.5 + 0.5,
//                           green pointing up the image
//   u_CubeMap   samplerCube on unit 2: environment reflected by the surface
//
// The light is a head lamp at the viewer: surfaces facing the viewer keep their full baked
// colour and the normal map shades the detail. The cube map is added by a Fresnel weight,
// strongest at grazing angles.

#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_Texture;
uniform sampler2D u_NormalMap;
uniform samplerCube u_CubeMap;

varying vec2 v_TexCoord;
varying vec3 v_ViewRay;
varying vec3 v_Normal;
varying vec3 v_Tangent;

const float AMBIENT = 0.45;            // light left on surfaces turned away from the lamp
const float REFLECT_MIN = 0.12;        // cube map weight when looking straight at a surface
const float REFLECT_MAX = 0.5;         // cube map weight at grazing angles

void main()
{
    vec4 diffuse = texture2D(u_Texture, v_TexCoord);
    vec3 tangentNormal = texture2D(u_NormalMap, v_TexCoord).xyz * 2.0 - 1.0;

    // Tangent frame: the tangent is made perpendicular to the face normal. For a right-handed
    // (counter-clockwise) face, normal x tangent is the direction of increasing V in the
    // model's own UVs, which is "up" in the normal map.
    vec3 normal = normalize(v_Normal);
    vec3 tangent = v_Tangent - normal * dot(normal, v_Tangent);
    float tangentLengthSquared = dot(tangent, tangent);
    vec3 perturbed = normal;
    if (tangentLengthSquared > 1.0e-6)
    {
        tangent *= inversesqrt(tangentLengthSquared);
        vec3 bitangent = cross(normal, tangent);
        perturbed = normalize(tangent * tangentNormal.x + bitangent * tangentNormal.y + normal * tangentNormal.z);
    }

    vec3 toEye = -normalize(v_ViewRay);
    float facing = max(dot(perturbed, toEye), 0.0);

    vec3 lit = diffuse.rgb * (AMBIENT + (1.0 - AMBIENT) * facing);

    vec3 reflected = reflect(-toEye, perturbed);
    vec3 environment = textureCube(u_CubeMap, reflected).rgb;
    float grazing = 1.0 - facing;
    float grazing2 = grazing * grazing;
    float fresnel = grazing2 * grazing2 * grazing;   // Schlick's (1 - cos)^5
    float reflectWeight = mix(REFLECT_MIN, REFLECT_MAX, fresnel);

    gl_FragColor = vec4(mix(lit, environment, reflectWeight), diffuse.a);
}
