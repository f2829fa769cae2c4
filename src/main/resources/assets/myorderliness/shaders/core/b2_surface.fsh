#version 150

uniform sampler2D Sampler0;
uniform ivec2 B2Light;
uniform float B2Glass;
uniform float B2Brightness;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

// Texture times the packed light and brightness; glass keeps a third of its alpha.
void main() {
    vec4 colour = texture(Sampler0, texCoord0) * vertexColor;
    float light = max(B2Light.x, B2Light.y) / 240.0;
    fragColor = vec4(colour.rgb * light * B2Brightness, B2Glass > 0.5 ? colour.a / 3.0 : colour.a);
}
