#version 150

in vec3 local;

uniform vec4 RingShape;
uniform vec4 RingTint;
uniform int SampleCount;
uniform int HalfPass;

out vec4 fragColor;

// Density of the torus tube at the cube-space point; the far half is drawn when HalfPass is 1.
void main() {
    float major = RingShape.x / (RingShape.x + RingShape.y);
    float tube = length(vec2(length(local.xz) - major, local.y));
    float density = clamp(1.0 - tube * float(SampleCount) / 4.0, 0.0, 1.0);
    if ((HalfPass == 1) != (local.z > 0.0)) {
        density = 0.0;
    }
    float alpha = density * RingTint.z;
    if (alpha < 0.004) {
        discard;
    }
    vec3 colour = mix(vec3(RingTint.x), vec3(1.0, 0.55, 0.2), RingTint.y);
    fragColor = vec4(colour, alpha);
}
