#version 150

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// A soft round glow over the quad; u below -1 marks an ember, drawn smaller.
void main() {
    vec2 p = vec2(fract(texCoord0.x), texCoord0.y) * 2.0 - 1.0;
    float edge = texCoord0.x < -1.0 ? 0.6 : 1.0;
    float alpha = vertexColor.a * (1.0 - smoothstep(edge * 0.5, edge, length(p)));
    if (alpha < 0.004) {
        discard;
    }
    fragColor = vec4(vertexColor.rgb, alpha);
}
