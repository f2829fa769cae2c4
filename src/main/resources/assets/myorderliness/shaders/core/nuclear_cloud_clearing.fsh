#version 150

in vec4 vertexColor;
in vec3 worldOffset;

uniform vec4 ColorModulator;
uniform vec4 Clear0;
uniform vec4 Clear1;
uniform vec4 Clear2;
uniform vec4 Clear3;

out vec4 fragColor;

// Each ClearN holds a camera-relative x, z and a radius; clouds inside any of them are cut away.
float cleared(vec4 clear) {
    return clear.z > 0.0 && distance(worldOffset.xz, clear.xy) < clear.z ? 1.0 : 0.0;
}

void main() {
    if (max(max(cleared(Clear0), cleared(Clear1)), max(cleared(Clear2), cleared(Clear3))) > 0.0) {
        discard;
    }
    fragColor = vertexColor * ColorModulator;
}
