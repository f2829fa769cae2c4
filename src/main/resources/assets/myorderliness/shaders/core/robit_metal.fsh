#version 150

uniform sampler2D Sampler0;
uniform ivec2 RobitLight;
uniform float RobitEmissive;
uniform float RobitBrightness;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

// Texture times the packed light; emissive parts (eyes, shell) ignore the light.
void main() {
    vec4 colour = texture(Sampler0, texCoord0) * vertexColor;
    if (colour.a < 0.1) {
        discard;
    }
    float light = RobitEmissive > 0.5 ? 1.0 : max(RobitLight.x, RobitLight.y) / 240.0;
    fragColor = vec4(colour.rgb * light * RobitBrightness, colour.a);
}
