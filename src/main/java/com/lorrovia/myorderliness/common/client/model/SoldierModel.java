/*
 * Poses a humanoid soldier model each frame. It first clears values that only the later branches
 * set, then picks arm poses from the main-hand item and lets the vanilla humanoid animation run.
 * After that it overwrites parts for a prone crawl and blends toward a wall-climb pose. Both
 * branches run after super.setupAnim so their values win, and the climb blend is applied last, on
 * top of whatever the crawl or vanilla stages produced.
 */
package com.lorrovia.myorderliness.common.client.model;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

public class SoldierModel extends HumanoidModel<AbstractSoldier> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("myorderliness", "soldier"), "main");

    public SoldierModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // Standard humanoid part layout with no inflation; the 64x64 size must match the texture
        // the renderer binds.
        MeshDefinition meshdefinition = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        return LayerDefinition.create(meshdefinition, 64, 64);
    }

    @Override
    public void setupAnim(@NotNull AbstractSoldier entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // One model instance poses every soldier its renderer draws, so tilts and arm offsets set
        // by the prone or climb branches are cleared here; otherwise the last crawling or climbing
        // soldier's values would stay on the next one.
        this.body.zRot = 0.0F;
        this.head.zRot = 0.0F;
        this.rightArm.y = 2.0F;
        this.leftArm.y = 2.0F;
        this.crouching = entity.isCrouching();
        ItemStack mainHand = entity.getMainHandItem();
        // Gun items supply their own arm pose through the client item extension, and both arms
        // take it. If that returns null, both poses keep whatever the previous call left.
        if (mainHand.getItem() instanceof GunItem) {
            HumanoidModel.ArmPose gunPose = IClientItemExtensions.of(mainHand).getArmPose(entity, InteractionHand.MAIN_HAND, mainHand);
            if (gunPose != null) {
                this.rightArmPose = gunPose;
                this.leftArmPose = gunPose;
            }
        } else if (mainHand.isEmpty()) {
            this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        } else {
            this.rightArmPose = HumanoidModel.ArmPose.ITEM;
            this.leftArmPose = HumanoidModel.ArmPose.ITEM;
        }

        // Vanilla fills in walk swing, head look, crouch and the chosen arm poses; the code below
        // may override any of them.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        if (entity.isCombatProne()) {
            this.body.xRot = 0.0F;
            // Head pitch is offset by minus half pi and yaw goes onto zRot with yRot zeroed, so in
            // this pose turning the head rolls it about its z axis.
            this.head.xRot = -Mth.HALF_PI + (float) Math.toRadians(headPitch);
            float netHeadYawRad = (float) Math.toRadians(netHeadYaw);
            this.head.yRot = 0.0F;
            this.head.zRot = -netHeadYawRad;
            // Keeps the hat overlay aligned with the rewritten head.
            this.hat.copyFrom(this.head);
            double dx = entity.getX() - entity.xo;
            double dz = entity.getZ() - entity.zo;
            // Horizontal distance moved since last tick, times 5 and clamped: 0.1 blocks/tick
            // gives 0.5, 0.2 or more gives 1, standing still gives 0 and stops all crawl swing.
            float movementAmount = Mth.clamp((float) Math.hypot(dx, dz) * 5.0F, 0.0F, 1.0F);
            // Dot product of the movement with the facing vector (-sin yaw, cos yaw); a negative
            // result means moving backwards, which runs the crawl cycle in reverse.
            float direction = dx * -Math.sin(Math.toRadians(entity.getYRot())) + dz * Math.cos(Math.toRadians(entity.getYRot())) < 0.0 ? -1.0F : 1.0F;
            // 0.42 rad per tick gives one full limb cycle about every 15 ticks.
            float crawlPhase = ageInTicks * 0.42F * direction;
            float crawlSwing = Mth.sin(crawlPhase) * movementAmount;

            // Arms point forward past the head at minus PI plus the head pitch; the swing factors
            // differ per arm so the strokes are not mirror images.
            this.rightArm.xRot = -Mth.PI + (float) Math.toRadians(headPitch) + crawlSwing * 0.1F;
            this.leftArm.xRot = -Mth.PI + (float) Math.toRadians(headPitch) - crawlSwing * 0.16F;
            this.rightArm.yRot = -0.08F;
            this.leftArm.yRot = 0.2F;
            this.rightArm.zRot = -netHeadYawRad + 0.05F;
            this.leftArm.zRot = -netHeadYawRad - 0.1F;
            // Arms shift up and down in opposition, up to 0.75 each way at full swing.
            this.rightArm.y = 2.0F + crawlSwing * 0.75F;
            this.leftArm.y = 2.0F - crawlSwing * 0.75F;

            this.rightLeg.xRot = crawlSwing * 0.45F;
            this.leftLeg.xRot = -crawlSwing * 0.45F;
            this.rightLeg.yRot = 0.0F;
            this.leftLeg.yRot = 0.0F;
            // Legs are splayed 0.1 rad outward, with the cosine adding up to 0.12 more while
            // moving.
            this.rightLeg.zRot = 0.1F + Mth.cos(crawlPhase) * movementAmount * 0.12F;
            this.leftLeg.zRot = -0.1F - Mth.cos(crawlPhase) * movementAmount * 0.12F;
            this.body.zRot = crawlSwing * 0.025F;
        }

        // ageInTicks minus tickCount is the partial tick, passed so the blend weight is smooth
        // between ticks; any positive value starts the climb blend.
        float climbAmount = entity.wallClimbAmount(ageInTicks - entity.tickCount);
        if (climbAmount > 0.0F) {
            // Adding 0.7 rad per entity id puts neighbouring climbers out of step.
            float phase = ageInTicks * 0.42F + entity.getId() * 0.7F;
            float wave = Mth.sin(phase);
            float counterWave = -wave;

            // Each lerp moves the current value toward the climb target by climbAmount, e.g. body
            // xRot 0 at weight 0.5 becomes 0.06.
            this.body.xRot = Mth.lerp(climbAmount, this.body.xRot, 0.12F);
            this.body.zRot = Mth.lerp(climbAmount, this.body.zRot, wave * 0.035F);
            this.head.xRot = Mth.lerp(climbAmount, this.head.xRot, -0.3F);
            // At full weight head yaw is limited to plus or minus 0.25 rad.
            this.head.yRot = Mth.lerp(climbAmount, this.head.yRot, Mth.clamp(this.head.yRot, -0.25F, 0.25F));
            this.hat.copyFrom(this.head);

            // wave and counterWave are opposite, so one arm reaches to -2.45+0.48 while the other
            // sits at -2.45-0.48, alternating like hand-over-hand climbing.
            this.rightArm.xRot = Mth.lerp(climbAmount, this.rightArm.xRot, -2.45F + wave * 0.48F);
            this.leftArm.xRot = Mth.lerp(climbAmount, this.leftArm.xRot, -2.45F + counterWave * 0.48F);
            this.rightArm.yRot = Mth.lerp(climbAmount, this.rightArm.yRot, -0.1F);
            this.leftArm.yRot = Mth.lerp(climbAmount, this.leftArm.yRot, 0.1F);
            this.rightArm.zRot = Mth.lerp(climbAmount, this.rightArm.zRot, 0.15F);
            this.leftArm.zRot = Mth.lerp(climbAmount, this.leftArm.zRot, -0.15F);
            // Additive rather than lerped, but scaled by climbAmount so the bob fades out with the
            // blend.
            this.rightArm.y += climbAmount * wave * 0.65F;
            this.leftArm.y += climbAmount * counterWave * 0.65F;

            // Each leg uses the opposite wave of its same-side arm, so the right arm and left leg
            // move together.
            this.rightLeg.xRot = Mth.lerp(climbAmount, this.rightLeg.xRot, -0.55F + counterWave * 0.55F);
            this.leftLeg.xRot = Mth.lerp(climbAmount, this.leftLeg.xRot, -0.55F + wave * 0.55F);
            this.rightLeg.zRot = Mth.lerp(climbAmount, this.rightLeg.zRot, 0.08F);
            this.leftLeg.zRot = Mth.lerp(climbAmount, this.leftLeg.zRot, -0.08F);
        }
    }
}
