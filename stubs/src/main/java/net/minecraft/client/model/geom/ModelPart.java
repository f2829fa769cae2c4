// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import net.minecraft.core.Direction;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this(List.of(), children);
    }

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** The part's boxes and its children's, in its pose (pixels to blocks), as quads into the buffer. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) cube.compile(pose.last(), buffer, light, overlay);
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay);
        pose.popPose();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    /** A box in pixels; its six faces are emitted as quads. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay) {
            for (Direction side : Direction.values()) {
                float[][] corners = face(side, minX / 16.0F, minY / 16.0F, minZ / 16.0F, maxX / 16.0F, maxY / 16.0F, maxZ / 16.0F);
                // Every face gets the whole texture (UV 0 to 1) and opaque white, unlike
                // Minecraft, which maps each face to its own region of the texture from the box's
                // texture offset.
                for (int i = 0; i < 4; i++)
                    buffer.addVertex(pose.pose(), corners[i][0], corners[i][1], corners[i][2]).setColor(255, 255, 255, 255)
                            .setUv(i < 2 ? 0.0F : 1.0F, i == 0 || i == 3 ? 0.0F : 1.0F).setOverlay(overlay).setLight(light)
                            .setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
            }
        }

        /** The four corners of a box's face, counter-clockwise seen from outside. */
        public static float[][] face(Direction side, float x0, float y0, float z0, float x1, float y1, float z1) {
            return switch (side) {
                case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            };
        }
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        setRotation(other.xRot, other.yRot, other.zRot);
        setPos(other.x, other.y, other.z);
    }
}
