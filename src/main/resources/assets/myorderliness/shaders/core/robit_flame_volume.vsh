#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 offset;
out vec4 params;

// UV is the corner offset in blocks, the colour carries burn, dissipation, half angle and range.
void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    offset = UV0;
    params = Color;
}
