#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 RingCenter;
uniform vec4 RingShape;

out vec3 local;

// The unit cube is stretched around the torus: major + horizontal across, vertical up.
void main() {
    local = Position;
    vec3 extent = vec3(RingShape.x + RingShape.y, RingShape.z, RingShape.x + RingShape.y);
    gl_Position = ProjMat * ModelViewMat * vec4(RingCenter + Position * extent, 1.0);
}
