#version 150

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// A soft round puff: u runs over [2 * variant, 2 * variant + 1], v over [0, 1].
void main() {
    vec2 p = vec2(fract(texCoord0.x * 0.5) * 2.0, texCoord0.y) * 2.0 - 1.0;
    float alpha = vertexColor.a * (1.0 - smoothstep(0.55, 1.0, length(p)));
    if (alpha < 0.004) {
        discard;
    }
    fragColor = vec4(vertexColor.rgb, alpha);
}
