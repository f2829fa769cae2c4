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
    private float xRot;
    private float yRot;

    /** At the entity's eyes, looking its way; a detached (third-person) camera stands 4 blocks back along its view. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        setRotation(entity.getViewYRot(partialTick) + (thirdPersonReverse ? 180.0F : 0.0F),
                entity.getViewXRot(partialTick) * (thirdPersonReverse ? -1.0F : 1.0F), 0.0F);
        setPosition(entity.getEyePosition(partialTick));
        if (detached) setPosition(position.subtract(Vec3.directionFromRotation(xRot, yRot).scale(4.0)));
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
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

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
