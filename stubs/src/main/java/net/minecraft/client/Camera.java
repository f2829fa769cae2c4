// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot(), 0.0F);
        setPosition(entity.getEyePosition());
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        float deg = (float) Math.PI / 180.0F;
        rotation.rotationYXZ((float) Math.PI - yRot * deg, -xRot * deg, -roll * deg);
    }

    /** The angles the camera-angle event settled on. */
    public void setAngles(float yRot, float xRot, float roll) {
        setRotation(yRot, xRot, roll);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
