/*
 * Runs the robit's deployment cycle, where the phase moves from COMPACT to DEPLOYING to ONLINE to
 * RETRACTING and back to COMPACT. Each transform lasts DURATION ticks, counted from the game time
 * stored with setPhase. start and retract only open a transform. tick, on the server, freezes
 * horizontal movement until elapsed reaches DURATION, then flips to the next phase and restores
 * the follow flag saved at the start. Each tick it also drives swim mode, owner control, speed,
 * flame, loadout, tactics and dialogue in a fixed order. Deploy, punch and kick progress comes
 * from game time plus a partial tick, and save and load keep the phase and its elapsed time in a
 * T800 NBT compound.
 */
package com.lorrovia.myorderliness.t800.ai;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/**
 * Deployment transitions, armored-state speed, tactical ticking and operational NBT.
 */
public final class CombatRobitController {
    public static final int COMPACT = 0;
    public static final int DEPLOYING = 1;
    public static final int ONLINE = 2;
    public static final int RETRACTING = 3;
    /**
     * Length of one deploy or retract transform in game ticks.
     */
    public static final int DURATION = 120;
    public static final float WIDTH = 0.75F;
    public static final float HEIGHT = 3.0F;
    public static final double SPEED_MULTIPLIER = 2.0;

    /**
     * Returns the robit itself, which implements the access interface.
     */
    public static CombatRobitAccess access(final T800BrainEntity robot) {
        return robot;
    }

    public static boolean hasArmor(final T800BrainEntity robot) {
        return true;
    }

    /** Applies the movement bonus while online and removes it otherwise. */
    public static void updateSpeed(final T800BrainEntity robot) {
        if (robot.level().isClientSide) return;
        final AttributeInstance speed = robot.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "myorderliness", "t800_speed");
        final boolean online = robot.t800$phase() == ONLINE;
        // Added only when missing, so repeated ticks never re-add the same id;
        // ADD_MULTIPLIED_TOTAL with 1.0 doubles final speed, e.g. 0.25 becomes 0.5.
        if (online && speed.getModifier(id) == null) {
            speed.addTransientModifier(new AttributeModifier(id, SPEED_MULTIPLIER - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!online) {
            speed.removeModifier(id);
        }
    }

    public static boolean transforming(final T800BrainEntity robot) {
        return robot.t800$phase() == DEPLOYING || robot.t800$phase() == RETRACTING;
    }

    public static int elapsed(final T800BrainEntity robot) {
        // Clamped to 0..DURATION, so a start time in the future reads as 0 and a long-finished
        // transform reads as 120.
        return Mth.clamp((int) (robot.level().getGameTime() - robot.t800$started()), 0, DURATION);
    }

    /** Deployment progress from 0 (compact) to 1 (online). */
    public static float deployment(final T800BrainEntity robot, final float partial) {
        final int phase = robot.t800$phase();
        if (phase == ONLINE) return 1.0F;
        if (phase == COMPACT) return 0.0F;
        // Example: 60 ticks elapsed plus partial 0.5 gives 0.504 while deploying and 0.496 while
        // retracting.
        final float progress = Mth.clamp((elapsed(robot) + partial) / DURATION, 0.0F, 1.0F);
        return phase == DEPLOYING ? progress : 1.0F - progress;
    }

    /** 0..1 punch progress; 0 outside the swing. */
    public static float punch(final T800BrainEntity robot, final float partial) {
        // The swing lasts 6 ticks: punched at 100, time 103 and partial 0 give 0.5; a negative
        // punched time yields 0.
        final float since = (robot.level().getGameTime() - robot.t800$punched() + partial) / 6.0F;
        return robot.t800$punched() >= 0 && robot.t800$phase() == ONLINE && since >= 0
                && since < 1 ? since : 0.0F;
    }

    /** 0..1 kick progress; 0 outside the kick. */
    public static float kick(final T800BrainEntity robot, final float partial) {
        // Same shape as punch but over 14 ticks, e.g. 7 ticks after the kick gives 0.5.
        final float since = (robot.level().getGameTime() - robot.t800$kicked() + partial)
                / 14.0F;
        return robot.t800$kicked() >= 0 && robot.t800$phase() == ONLINE && since >= 0
                && since < 1 ? since : 0.0F;
    }

    public static boolean clearance(final T800BrainEntity robot) {
        final double radius = WIDTH / 2.0;
        // Checks a WIDTH-wide, HEIGHT-tall column centred on the robit, starting 0.01 above its
        // feet so the floor it stands on does not count as a collision.
        return robot.level().noCollision(robot, new AABB(robot.getX() - radius,
                robot.getY() + 0.01, robot.getZ() - radius, robot.getX() + radius,
                robot.getY() + HEIGHT, robot.getZ() + radius));
    }

    /** Rejects duplicate/reverse transitions; entering deployment disables follow. */
    public static boolean start(final T800BrainEntity robot) {
        if (!robot.level().isClientSide && robot.t800$phase() == COMPACT
                && clearance(robot)) {
            // The current follow flag is remembered before follow is switched off, so tick can
            // restore it when the transform ends.
            robot.t800$resumeFollowing(robot.getFollowing());
            robot.setFollowing(false);
            robot.getNavigation().stop();
            robot.t800$setPhase(DEPLOYING, robot.level().getGameTime());
            return true;
        }
        return false;
    }

    /** Retracts an online robit: drops target and combat, stops and enters the retract phase. */
    public static boolean retract(final T800BrainEntity robot) {
        if (!robot.level().isClientSide && robot.t800$phase() == ONLINE) {
            robot.t800$resumeFollowing(robot.getFollowing());
            robot.setFollowing(false);
            robot.setTarget(null);
            robot.t800$brain().cancelCombat();
            robot.getNavigation().stop();
            robot.t800$setPhase(RETRACTING, robot.level().getGameTime());
            return true;
        }
        return false;
    }

    public static void tick(final T800BrainEntity robot) {
        if (robot.level().isClientSide) return;
        robot.t800$updateSwimMode();
        robot.t800$ownerControl().tick();
        updateSpeed(robot);
        CombatRobitCombat.update(robot);
        robot.t800$loadout().syncHands();
        robot.t800$brain().tick();
        robot.t800$brain().investigate();
        robot.t800$dialogue().tick();
        // While transforming, navigation is halted each tick and horizontal motion is zeroed, but
        // vertical motion is kept so the robit can still fall.
        if (transforming(robot)) {
            robot.getNavigation().stop();
            robot.setDeltaMovement(0.0, robot.getDeltaMovement().y, 0.0);
            if (elapsed(robot) >= DURATION) {
                // Deploying ends ONLINE and retracting ends COMPACT; the new phase restarts the
                // clock at the current game time.
                final int phase = robot.t800$phase() == DEPLOYING ? ONLINE : COMPACT;
                robot.t800$setPhase(phase, robot.level().getGameTime());
                robot.setFollowing(robot.t800$resumeFollowing());
                robot.playSound(SoundEvents.IRON_GOLEM_REPAIR, 0.65F,
                        phase == ONLINE ? 0.80F : 1.15F);
            }
        }
    }

    public static void save(final T800BrainEntity robot,
            final CompoundTag root, final HolderLookup.Provider provider, final boolean item) {
        final CompoundTag data = new CompoundTag();
        data.putInt("Phase", robot.t800$phase());
        // Stores time elapsed rather than the start tick, so load can rebuild the start as current
        // game time minus elapsed: 40 elapsed, loaded at tick 5000, gives a start of 4960.
        data.putInt("Elapsed", elapsed(robot));
        data.putBoolean("SelfDestruct", robot.selfDestruct());
        data.putBoolean("Speech", robot.speechEnabled());
        data.putBoolean("Follow", robot.t800$resumeFollowing());
        data.put("Loadout", robot.t800$loadout().save(provider));
        root.put("T800", data);
    }

    public static void load(final T800BrainEntity robot, final CompoundTag root,
            final HolderLookup.Provider provider) {
        if (!root.contains("T800")) return;
        final CompoundTag data = root.getCompound("T800");
        robot.selfDestruct(data.getBoolean("SelfDestruct"));
        // Speech defaults to on when the key is absent; the other missing booleans read as false.
        robot.speechEnabled(!data.contains("Speech") || data.getBoolean("Speech"));
        robot.t800$resumeFollowing(data.getBoolean("Follow"));
        // Out-of-range phases are clamped into COMPACT..RETRACTING.
        robot.t800$setPhase(Mth.clamp(data.getInt("Phase"), COMPACT, RETRACTING),
                robot.level().getGameTime() - Mth.clamp(data.getInt("Elapsed"), 0, DURATION));
        robot.t800$loadout().load(data.getCompound("Loadout"), provider);
    }

    private CombatRobitController() {}
}
