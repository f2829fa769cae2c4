/*
 * Turns observed robot and owner state into chat lines. Each server tick call is throttled to a
 * one-second poll. The poll compares fresh readings (time of day, follow flag, owner distance and
 * health, energy, target, idleness, rain, swimming, player gaze) with the values kept from the
 * previous poll, and offers an event when one of them changes. An offered event must pass that
 * event's cooldown and random chance from the dialogue library, then waits with an expiry in a
 * per-event pending map. At the end of a poll, the highest-priority eligible pending event has its
 * tokens filled in and is sent to every player in the public radius.
 */
package com.lorrovia.myorderliness.t800.ai;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-local companion commentary for one robot entity. It observes established state
 * and speaks at most one pending event on a slow poll.
 */
public final class CombatRobitDialogue {
    /**
     * A queued event with the player and enemy names captured when it was offered, so the line can
     * still name a target that has since died; expires is the game time after which the entry is
     * dropped.
     */
    private record Pending(
            CombatRobitDialogueLibrary.Event event,
            Component player,
            Component enemy,
            long expires) {
    }

    /**
     * Matches only these four braced placeholders, and group 1 picks the replacement in format;
     * any other braced text is left as written.
     */
    private static final Pattern TOKENS = Pattern.compile("\\{(owner|player|enemy|robot)\\}");

    private final T800BrainEntity robit;
    private final CombatRobitDialogueLibrary.Library override;
    /**
     * Earliest game time at which each event may be offered again. It is set before the chance
     * roll, so a failed roll still uses up the cooldown.
     */
    private final EnumMap<CombatRobitDialogueLibrary.Event, Long> nextEvent =
            new EnumMap<>(CombatRobitDialogueLibrary.Event.class);
    /**
     * Holds at most one waiting entry per event, because offer refuses an event that is already
     * pending.
     */
    private final EnumMap<CombatRobitDialogueLibrary.Event, Pending> pending =
            new EnumMap<>(CombatRobitDialogueLibrary.Event.class);
    /**
     * Index of the line last spoken for each event, used to avoid repeating the same line twice in
     * a row.
     */
    private final EnumMap<CombatRobitDialogueLibrary.Event, Integer> lastLine =
            new EnumMap<>(CombatRobitDialogueLibrary.Event.class);

    private long nextPoll;
    private long nextSpeech;
    private long nextIdle;
    private long gazeSince;
    /**
     * Counts thirds of a day since day zero; activation overwrites it with the current value
     * before it is ever compared.
     */
    private long period = Long.MIN_VALUE;
    private long idleSince;
    /**
     * Long.MIN_VALUE means nothing has been said yet, so the 100-tick gap for urgent lines never
     * holds back the first one.
     */
    private long lastSpeech = Long.MIN_VALUE;
    /**
     * Stays false until the first poll in which speech is possible; becoming true resets every
     * edge flag to the current readings, so no stale transitions fire.
     */
    private boolean active;
    private boolean following;
    private boolean far;
    private boolean hurt;
    private boolean critical;
    private boolean lowPower;
    private boolean raining;
    private boolean swimming;
    private boolean gazeReported;
    private float lastHealth;
    private UUID watcher;
    private LivingEntity previousTarget;

    public CombatRobitDialogue(T800BrainEntity robit) {
        this(robit, null);
    }

    public CombatRobitDialogue(T800BrainEntity robit, CombatRobitDialogueLibrary.Library override) {
        this.robit = robit;
        this.override = override;
    }

    /**
     * The injected library wins; otherwise the shared library is fetched on every call, so a
     * reload takes effect at the next poll.
     */
    private CombatRobitDialogueLibrary.Library library() {
        return override == null ? CombatRobitDialogueLibrary.get() : override;
    }

    /**
     * Null when the robot has no owner, has no server, or the owner is not online.
     */
    private ServerPlayer owner() {
        var id = robit.getOwnerUUID();
        return id == null || robit.getServer() == null ? null : robit.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * Listeners are players in the robot's level within publicRadius, compared squared; for
     * example, radius 64 admits distanceToSqr up to 4096.
     */
    private List<ServerPlayer> audience(CombatRobitDialogueLibrary.Library library) {
        double radius = library.publicRadius();
        return robit.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> p.level() == robit.level()
                        && p.distanceToSqr(robit) <= radius * radius)
                .toList();
    }

    /**
     * Queues an event only if the library defines it, it is not already pending and its cooldown
     * has passed. Owner and target names are copied now, with fixed literals used when either is
     * null. Events of priority 75 or more expire after 200 ticks and others after 600; for
     * example, ONLINE offered at tick 1000 lasts until 1600.
     */
    private void offer(CombatRobitDialogueLibrary.Event event, ServerPlayer owner, LivingEntity target, long now) {
        var policy = library().events().get(event);
        if (policy == null || pending.containsKey(event)
                || now < nextEvent.getOrDefault(event, Long.MIN_VALUE)) {
            return;
        }
        nextEvent.put(event, now + policy.cooldownTicks());
        if (robit.getRandom().nextDouble() >= policy.chance()) {
            return;
        }

        pending.put(event, new Pending(event,
                owner == null ? Component.literal("博士") : owner.getDisplayName().copy(),
                target == null ? Component.literal("目标") : target.getDisplayName().copy(),
                now + (event.priority >= 75 ? 200L : 600L)));
    }

    public void tick() {
        if (robit.level().isClientSide) {
            return;
        }
        // When speech is off, the robot is offline or its AI is disabled, all queued state is
        // cleared so that the next active poll starts fresh through the activation block.
        if (!robit.speechEnabled() || !CombatRobitCombat.online(robit) || robit.isNoAi()) {
            active = false;
            pending.clear();
            watcher = null;
            gazeReported = false;
            return;
        }

        long now = robit.level().getGameTime();
        if (now < nextPoll) {
            return;
        }
        nextPoll = now + 20L;

        var library = library();
        var owner = owner();
        var listeners = audience(library);
        // floorMod keeps the time of day in 0..23999 even for negative day time. The period is the
        // day number times three plus a phase: below 5000 is 0, below 12000 is 1, otherwise 2. For
        // example, day time 30000 gives day 1 and time 6000, so period 4.
        int timeOfDay = Math.floorMod(robit.level().getDayTime(), 24_000);
        long newPeriod = Math.floorDiv(robit.level().getDayTime(), 24_000L) * 3L
                + (timeOfDay < 5000 ? 0 : timeOfDay < 12000 ? 1 : 2);
        boolean newRain = robit.level().isRainingAt(robit.blockPosition());
        boolean newSwim = CombatRobitController.access(robit).t800$swimming();

        if (!active) {
            active = true;
            following = robit.getFollowing();
            period = newPeriod;
            far = false;
            lowPower = false;
            critical = false;
            hurt = false;
            // Seeded with the current health so that the first poll's drop check sees no drop.
            lastHealth = owner == null ? 0F : owner.getHealth();
            raining = newRain;
            swimming = newSwim;
            previousTarget = null;
            idleSince = now;
            nextIdle = now + library.idleAfterTicks();
            offer(CombatRobitDialogueLibrary.Event.ONLINE, owner, null, now);
        }

        // Activation sets period to newPeriod, so no greeting fires on that poll. Later, a stale
        // greeting is dropped and the one for the new phase is offered.
        if (newPeriod != period) {
            pending.remove(CombatRobitDialogueLibrary.Event.MORNING);
            pending.remove(CombatRobitDialogueLibrary.Event.NOON);
            pending.remove(CombatRobitDialogueLibrary.Event.NIGHT);
            offer(timeOfDay < 5000 ? CombatRobitDialogueLibrary.Event.MORNING
                            : timeOfDay < 12000 ? CombatRobitDialogueLibrary.Event.NOON
                                    : CombatRobitDialogueLibrary.Event.NIGHT,
                    owner, null, now);
            period = newPeriod;
        }

        // Only one follow line can be pending: the opposite one is discarded before the new state
        // is offered.
        if (following != robit.getFollowing()) {
            following = robit.getFollowing();
            pending.remove(CombatRobitDialogueLibrary.Event.FOLLOW_ON);
            pending.remove(CombatRobitDialogueLibrary.Event.FOLLOW_OFF);
            offer(following ? CombatRobitDialogueLibrary.Event.FOLLOW_ON
                    : CombatRobitDialogueLibrary.Event.FOLLOW_OFF, owner, null, now);
        }

        if (owner != null && owner.isAlive()) {
            // An owner in another level counts as infinitely far. Far is set beyond 24 blocks and
            // cleared under 8, so an owner in between keeps the previous state and the two lines
            // cannot alternate.
            double distance = owner.level() == robit.level()
                    ? owner.distanceToSqr(robit) : Double.POSITIVE_INFINITY;
            if (!far && distance > 24D * 24D) {
                far = true;
                pending.remove(CombatRobitDialogueLibrary.Event.OWNER_RETURNED);
                offer(CombatRobitDialogueLibrary.Event.OWNER_FAR, owner, null, now);
            } else if (far && distance < 8D * 8D) {
                far = false;
                pending.remove(CombatRobitDialogueLibrary.Event.OWNER_FAR);
                offer(CombatRobitDialogueLibrary.Event.OWNER_RETURNED, owner, null, now);
            }

            // Max health is floored at 1 to avoid dividing by zero. Critical fires at 25% or below
            // and takes precedence within a poll. Hurt fires at 50% or below, or after a drop of 4
            // or more health since the last poll.
            float ratio = owner.getHealth() / Math.max(1F, owner.getMaxHealth());
            if (!critical && ratio <= 0.25F) {
                critical = true;
                offer(CombatRobitDialogueLibrary.Event.OWNER_CRITICAL, owner, null, now);
            } else if (!hurt && (ratio <= 0.50F || lastHealth - owner.getHealth() >= 4F)) {
                offer(CombatRobitDialogueLibrary.Event.OWNER_HURT, owner, null, now);
            }
            if (hurt && ratio > 0.60F) {
                offer(CombatRobitDialogueLibrary.Event.OWNER_RECOVERED, owner, null, now);
            }
            // The hurt flag is set at 50% or below and cleared above 60%, and it keeps its value
            // in between; the critical flag re-arms above 35%.
            if (ratio <= 0.50F) {
                hurt = true;
            } else if (ratio > 0.60F) {
                hurt = false;
            }
            if (ratio > 0.35F) {
                critical = false;
            }
            lastHealth = owner.getHealth();
            if (ratio > 0.35F) {
                pending.remove(CombatRobitDialogueLibrary.Event.OWNER_CRITICAL);
            }
            // A pending hurt line is dropped once the owner is above 60%, and a pending recovery
            // line is dropped at or below it.
            if (ratio > 0.60F) {
                pending.remove(CombatRobitDialogueLibrary.Event.OWNER_HURT);
            } else {
                pending.remove(CombatRobitDialogueLibrary.Event.OWNER_RECOVERED);
            }
        }

        // getEnergy scales health to 3,000,000, so this is the robot's health fraction; for
        // example, 8 of 40 health gives 0.2. Low power triggers at 10% or below and re-arms above
        // 25%.
        double energy = robit.getEnergyContainer().getEnergy()
                / 3E06;
        if (!lowPower && energy <= 0.10D) {
            lowPower = true;
            offer(CombatRobitDialogueLibrary.Event.LOW_POWER, owner, null, now);
        } else if (energy > 0.25D) {
            lowPower = false;
        }
        if (energy > 0.10D) {
            pending.remove(CombatRobitDialogueLibrary.Event.LOW_POWER);
        }

        // A target only counts while the combat code still accepts it as a locked target.
        LivingEntity target = robit.getTarget();
        if (target != null && !CombatRobitCombat.validLockedTarget(robit, target)) {
            target = null;
        }
        // A new target replaces any pending victory line. Losing the target offers COMBAT_WON only
        // if the previous target is no longer alive.
        if (target != null && target != previousTarget) {
            pending.remove(CombatRobitDialogueLibrary.Event.COMBAT_WON);
            pending.remove(CombatRobitDialogueLibrary.Event.ENEMY_SPOTTED);
            offer(CombatRobitDialogueLibrary.Event.ENEMY_SPOTTED, owner, target, now);
        } else if (target == null) {
            pending.remove(CombatRobitDialogueLibrary.Event.ENEMY_SPOTTED);
            if (previousTarget != null && !previousTarget.isAlive()) {
                offer(CombatRobitDialogueLibrary.Event.COMBAT_WON, owner, previousTarget, now);
            }
        }
        previousTarget = target;

        int mode = CombatRobitController.access(robit).t800$tacticalMode();
        // Quiet means no target and tactical mode 0. Any other state restarts the idle timer and
        // drops a pending IDLE line.
        boolean quiet = target == null && mode == 0;
        if (!quiet) {
            idleSince = now;
            nextIdle = now + library.idleAfterTicks();
            pending.remove(CombatRobitDialogueLibrary.Event.IDLE);
        }
        // IDLE is first offered after idleAfterTicks of quiet, then at most once per
        // idleCheckTicks; with both at 1200 and quiet from tick 0, offers come at about 1200, 2400
        // and so on.
        if (quiet && now - idleSince >= library.idleAfterTicks() && now >= nextIdle) {
            nextIdle = now + library.idleCheckTicks();
            offer(CombatRobitDialogueLibrary.Event.IDLE, owner, null, now);
        }

        // Rain and swimming speak only when they start, and their pending lines are dropped once
        // they stop.
        if (newRain && !raining) {
            offer(CombatRobitDialogueLibrary.Event.RAIN, owner, null, now);
        }
        raining = newRain;
        if (newSwim && !swimming) {
            offer(CombatRobitDialogueLibrary.Event.SWIMMING, owner, null, now);
        }
        swimming = newSwim;
        if (!raining) {
            pending.remove(CombatRobitDialogueLibrary.Event.RAIN);
        }
        if (!swimming) {
            pending.remove(CombatRobitDialogueLibrary.Event.SWIMMING);
        }

        // Only while quiet, the first listener within 8 blocks whose 8-block view ray hits the
        // robot's slightly enlarged box, with no block collider between the eye and that hit,
        // counts as looking.
        ServerPlayer looking = null;
        if (quiet) {
            for (var player : listeners) {
                if (player.isSpectator() || !player.isAlive() || player.distanceToSqr(robit) > 64D) {
                    continue;
                }
                Vec3 eye = player.getEyePosition();
                var intersection = robit.getBoundingBox().inflate(0.10)
                        .clip(eye, eye.add(player.getViewVector(1F).scale(8D)));
                if (intersection.isPresent() && robit.level().clip(new ClipContext(
                        eye, intersection.get(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) {
                    looking = player;
                    break;
                }
            }
        }
        // A gaze must stay on the same player for 40 ticks (two polls) and is reported once per
        // continuous gaze. The watcher is passed as the owner argument, so {player} names the
        // watcher.
        if (looking == null) {
            watcher = null;
            gazeReported = false;
            pending.remove(CombatRobitDialogueLibrary.Event.PLAYER_LOOKING);
        } else if (!looking.getUUID().equals(watcher)) {
            watcher = looking.getUUID();
            gazeSince = now;
            gazeReported = false;
        } else if (!gazeReported && now - gazeSince >= 40L) {
            gazeReported = true;
            offer(CombatRobitDialogueLibrary.Event.PLAYER_LOOKING, looking, null, now);
        }

        // Expiry runs before the silence check, so events can expire without anyone hearing them.
        pending.values().removeIf(p -> p.expires() < now);
        // Tactical mode 2 keeps the robot silent.
        if (listeners.isEmpty() || mode == 2) {
            return;
        }

        // While not quiet, only priority 75 or more may speak. The global cooldown normally gates
        // speech, but priority 90 or more may break it once 100 ticks have passed since the last
        // line.
        var selection = pending.values().stream()
                .filter(p -> quiet || p.event().priority >= 75)
                .filter(p -> now >= nextSpeech || p.event().priority >= 90 && now >= lastSpeech + 100L)
                .max(Comparator.comparingInt(p -> p.event().priority));
        if (selection.isEmpty()) {
            return;
        }

        var speech = selection.get();
        var policy = library.events().get(speech.event());
        // Picks a random line; if it repeats the last one and alternatives exist, it steps to the
        // next. For example, with 3 lines, last index 2 and a roll of 2, the result is 0.
        int index = robit.getRandom().nextInt(policy.lines().size());
        if (policy.lines().size() > 1 && index == lastLine.getOrDefault(speech.event(), -1)) {
            index = (index + 1) % policy.lines().size();
        }
        lastLine.put(speech.event(), index);
        Component name = robit.hasCustomName() ? robit.getCustomName() : Component.literal("T800");
        var message = Component.literal("<").append(name.copy()).append("> ")
                .append(format(policy.lines().get(index), speech, owner, name));
        for (var player : listeners) {
            player.sendSystemMessage(message);
        }
        // Speaking consumes the event and starts the global cooldown from now.
        pending.remove(speech.event());
        lastSpeech = now;
        nextSpeech = now + library.globalCooldownTicks();
    }

    /**
     * Copies the text between placeholders as it stands and substitutes components. The owner is
     * resolved when the line is spoken, player and enemy come from the time of the offer, and
     * robot is the speaker name. The text after the last match is appended at the end.
     */
    private Component format(String text, Pending speech, ServerPlayer owner, Component robot) {
        var result = Component.empty();
        var matcher = TOKENS.matcher(text);
        int end = 0;
        while (matcher.find()) {
            result.append(text.substring(end, matcher.start()));
            Component token = switch (matcher.group(1)) {
                case "owner" -> owner == null ? Component.literal("博士") : owner.getDisplayName();
                case "player" -> speech.player();
                case "enemy" -> speech.enemy();
                default -> robot;
            };
            result.append(token);
            end = matcher.end();
        }
        return result.append(text.substring(end));
    }
}
