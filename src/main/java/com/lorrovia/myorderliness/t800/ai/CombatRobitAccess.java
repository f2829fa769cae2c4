/*
 * Contract for the per-robit state that the combat helpers read and write, with every method
 * prefixed t800$. Most values come as getter and setter pairs sharing one name. Several methods
 * take a hand slot, so each hand keeps its own aim, shot time and flame.
 * CombatRobitController.access returns the entity itself, so T800BrainEntity implements this
 * interface.
 */
package com.lorrovia.myorderliness.t800.ai;

import net.minecraft.world.entity.LivingEntity;

public interface CombatRobitAccess {

    boolean t800$hasArmor();

    CombatRobitLoadout t800$loadout();

    CombatRobitTactics t800$brain();

    CombatRobitDialogue t800$dialogue();

    CombatRobitOwnerControl t800$ownerControl();

    CombatRobitGrapple t800$grapple();

    CombatRobitGrapple.State t800$grappleState();

    void t800$grappleState(CombatRobitGrapple.State value);

    boolean t800$overdrive();

    long t800$overdriveStarted();

    void t800$overdrive(boolean value, long started);

    boolean t800$flaming();

    float t800$flameSpread();

    void t800$flame(boolean value, float spread);

    long t800$flameStarted(int slot);

    float t800$flameSpread(int slot);

    void t800$flameHand(int slot, boolean value, float spread);

    int t800$tacticalMode();

    void t800$tacticalMode(int mode);

    float t800$aimYaw(int slot);

    float t800$aimPitch(int slot);

    float t800$aiming(int slot);

    void t800$aiming(int slot, float value);

    long t800$shot(int slot);

    void t800$aim(int slot, float yaw, float pitch);

    void t800$shot(int slot, long gameTime);

    int t800$phase();

    long t800$started();

    long t800$punched();

    long t800$kicked();

    void t800$kick(long gameTime);

    boolean t800$swimming();

    void t800$swimMode(boolean swimming);

    void t800$updateSwimMode();

    boolean t800$mayTarget(LivingEntity target);

    void t800$rejectTarget(LivingEntity target, long gameTime);

    /**
     * Sets the deployment phase together with the game time it began;
     * CombatRobitController.elapsed measures transform progress from that start.
     */
    void t800$setPhase(int phase, long started);

    boolean t800$resumeFollowing();

    void t800$resumeFollowing(boolean value);

    boolean t800$defeated();

    void t800$defeated(boolean value);
}
