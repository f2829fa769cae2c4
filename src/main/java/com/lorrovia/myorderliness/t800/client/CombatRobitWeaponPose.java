/*
 * Points each gun-holding arm along its hand's stored aim yaw and pitch, weighted by a per-arm aim
 * factor from 0 to 1; in overdrive an arm aims even with an empty hand. The short overload reads
 * both aim factors from the controller state and delegates. The long overload applies tactical and
 * prone adjustments, inverts the combined rotation of bones 0 and 1, maps each aim direction into
 * that frame, and derives shoulder angles from it. Elbow and wrist angles fade out as aim rises,
 * and a brief elbow kick follows a recent shot.
 */
package com.lorrovia.myorderliness.t800.client;

import com.lorrovia.myorderliness.t800.ai.CombatRobitAccess;
import com.lorrovia.myorderliness.t800.ai.CombatRobitController;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Blends each armed arm toward its hand's aim direction; the main-hand arm is left alone while punching. */
public final class CombatRobitWeaponPose {
    public static CombatRobitAnimation.Pose apply(T800BrainEntity robit, CombatRobitAnimation.Pose pose, float prone, float partial) {
        CombatRobitAccess state = CombatRobitController.access(robit);
        return apply(robit, pose, prone, partial, state.t800$aiming(0), state.t800$aiming(1));
    }
    public static CombatRobitAnimation.Pose apply(T800BrainEntity robit, CombatRobitAnimation.Pose pose, float prone, float partial, float leftAim, float rightAim) {
        CombatRobitAccess state = CombatRobitController.access(robit);
        // Runs before the parent rotation is built, so the extra bone 1 tilt also shapes the aim
        // solve below.
        if (state.t800$tacticalMode() == 2) { pose.x()[1]+=18f; pose.x()[2]-=12f; }
        if (prone > .001f && !state.t800$swimming()) pose = CombatRobitAnimation.swim(pose, prone, 0);
        Quaternionf parent = new Quaternionf();
        // Composes Z, Y and X for bone 0 and then bone 1; inverting the result maps directions
        // into the frame of both bones.
        for (int b : new int[]{0, 1}) parent.rotateZ(pose.z()[b]*Mth.DEG_TO_RAD).rotateY(pose.y()[b]*Mth.DEG_TO_RAD).rotateX(pose.x()[b]*Mth.DEG_TO_RAD);
        parent.invert();
        for (int arm = 0; arm < 2; arm++) {
            ItemStack gun = arm == 0 ? robit.getOffhandItem() : robit.getMainHandItem();
            // Arm 0 is the off hand and arm 1 the main hand; the main-hand arm is skipped while
            // the punch value is positive.
            if ((gun.isEmpty() && !state.t800$overdrive()) || arm == 1 && CombatRobitController.punch(robit, partial) > 0) continue;
            // Arm 0 drives bones 6, 7 and 8, and arm 1 drives bones 12, 13 and 14.
            int shoulder = arm == 0 ? 6 : 12, elbow = shoulder + 1, wrist = shoulder + 2;
            float aim = arm == 0 ? leftAim : rightAim;
            if (aim <= .001f) continue;
            float body = Mth.rotLerp(partial, robit.yBodyRotO, robit.yBodyRot);
            // Keeps the aim within 65 degrees of the interpolated body yaw; body 90 with aim yaw
            // 200 wraps to 110, clamps to 65, and gives 155.
            float target = body + Mth.clamp(Mth.wrapDegrees(state.t800$aimYaw(arm)-body), -65, 65);
            float yaw = target * Mth.DEG_TO_RAD, pitch = Mth.clamp(state.t800$aimPitch(arm), -55, 65) * Mth.DEG_TO_RAD;
            Vector3f aimDir = new Vector3f(-Mth.sin(yaw)*Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw)*Mth.cos(pitch)).rotateY(body*Mth.DEG_TO_RAD);
            parent.transform(aimDir).normalize();
            // Shoulder pitch comes from the angle between the direction and straight down: y of -1
            // gives 0 degrees, and a level direction gives -90.
            pose.x()[shoulder]=Mth.rotLerp(aim, pose.x()[shoulder], -(float)Math.acos(Mth.clamp(-aimDir.y, -1, 1))*57.295776f);
            pose.y()[shoulder]=Mth.rotLerp(aim, pose.y()[shoulder], (float)Math.atan2(aimDir.x, aimDir.z)*57.295776f);
            // At aim 1 the shoulder roll and every elbow and wrist angle become zero; at aim 0.5
            // they are halved.
            pose.z()[shoulder]*=1-aim; pose.x()[elbow]*=1-aim; pose.y()[elbow]*=1-aim; pose.z()[elbow]*=1-aim;
            pose.x()[wrist]*=1-aim; pose.y()[wrist]*=1-aim; pose.z()[wrist]*=1-aim;
            // Ticks since this arm last fired, including the partial tick.
            float shot=robit.level().getGameTime()-state.t800$shot(arm)+partial;
            // Recoil lasts 3 ticks and decays linearly; at 1.5 ticks the elbow drops by 4 × 0.5 ×
            // aim degrees.
            if (shot>=0&&shot<3) pose.x()[elbow]-=4*(1-shot/3)*aim;
        }
        return pose;
    }
    private CombatRobitWeaponPose() {}
}
