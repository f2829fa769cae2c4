#version 150

in vec2 offset;
in vec4 params;

out vec4 fragColor;

// Orange to blue with the burn, fading with dissipation and toward the quad's edge.
void main() {
    float fade = params.g * (1.0 - smoothstep(0.0, 1.0, length(offset) / (1.0 + params.a * 14.0)));
    if (fade < 0.004) {
        discard;
    }
    fragColor = vec4(mix(vec3(1.0, 0.6, 0.2), vec3(0.2, 0.6, 1.0), params.r), fade);
}
