/*
 * Runs one soldier's combat tactics on the server. Each call to tick() advances per-tick digging,
 * and every few ticks decide() picks one Tactic by a fixed priority. A change of target clears the
 * cover, flank and retreat stations. The movement, stance and fire queries (tacticalMoveTarget,
 * proneWanted, speedFactor, holdsAmbushFire, clearFiringPosition, separationOffset) read the
 * chosen tactic and the cached stations and threats, which are refreshed on game-time deadlines.
 * Dig state, including any tool borrowed from the inventory, is torn down through clearDig
 * whenever the tactic leaves DIG or the AI goes idle, and that also puts the original main-hand
 * item back.
 */
package com.lorrovia.myorderliness.common.api.combat;

import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.fofi.FOFISystem;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;
import com.lorrovia.myorderliness.rts.RtsOrders;
import com.lorrovia.myorderliness.utils.Modutils;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 战斗 AI 顶层大脑：每 N 刻做一次<b>战术决策</b>（HOLD/ADVANCE/FLANK/RETREAT/DIG/COVER/SUPPRESS），
 * 并把决策<b>翻译</b>成士兵可消费的输出——移动落点、射击是否放行、蹲行/匍匐等姿态。
 *
 * <p>高频查找（威胁扫描、队形排斥、射位搜索）均限频 + 缓存。</p>
 */
public final class SoldierCombatBrain {
    /**
     * Owning entity; every world query, pathfinding call and inventory change goes through it.
     */
    private final AbstractSoldier soldier;

    /**
     * decide() only ever picks HOLD through SUPPRESS; NONE is set when there is no live target or
     * the AI is suppressed. Only FLANK, DIG and COVER supply their own move point; RETREAT goes
     * through the escape branch of tacticalMoveTarget.
     */
    public enum Tactic {
        NONE,
        HOLD,
        ADVANCE,
        FLANK,
        RETREAT,
        DIG,
        COVER,
        SUPPRESS
    }

    /**
     * -1 until stableSlot() first computes and caches it.
     */
    private int slot = -1;
    private Tactic tactic = Tactic.NONE;
    /** 小队协调器给出的指令（角色 / 侧翼方向 / 掩护与警觉状态）。 */
    private SquadCombatCoordinator.Order squadOrder = SquadCombatCoordinator.Order.NONE;
    /** 最近一次开火时刻 & 目标，供侧翼判定「已对位并开火」。 */
    private long lastShotAt = Long.MIN_VALUE;
    /**
     * Null until the first recordShot, so hasFiredAt stays false until the soldier has fired once.
     */
    private UUID lastShotTarget;
    /**
     * Flank point being walked to; cleared on arrival within 2.5 blocks or after 160 ticks of
     * travel.
     */
    private Vec3 flankStation;
    /**
     * UUID the station fields were computed for; tick() clears retreat, flank and cover state when
     * the target's UUID differs.
     */
    private UUID tacticalVictim;
    /** 侧翼到位后原地等待至该时刻（防到位即重规划）。 */
    private long flankHoldUntil;
    /**
     * Current escape point; may be null when no direction was reachable.
     */
    private Vec3 retreatStation;
    /**
     * Where the threat stood when retreatStation was planned; a move of more than 3 blocks forces
     * a replan.
     */
    private Vec3 retreatThreatPosition;
    /**
     * Earliest game time for the next retreat replan, so replans are at least 12 ticks apart.
     */
    private long nextEscapePlan;
    /**
     * Last time the squared distance to retreatStation improved; 20 ticks without improvement
     * marks the plan stale.
     */
    private long escapeProgressAt;
    /**
     * Best squared distance to retreatStation seen so far; reset to MAX_VALUE on each replan.
     */
    private double escapeDistance = Double.MAX_VALUE;
    /**
     * Nearest enemy within 12 blocks from the last threat scan; also read by proneWanted and
     * speedFactor.
     */
    private LivingEntity closeThreat;
    /**
     * All enemies from the last scan; threatDistance measures against each live one.
     */
    private List<LivingEntity> nearbyThreats = List.of();
    private long nextThreatScan;
    /**
     * Cached push from separationOffset, recomputed at most every 10 ticks.
     */
    private Vec3 separation = Vec3.ZERO;
    private long nextSeparation;
    /**
     * Cached side-step firing point for firingVictim; null when none was found.
     */
    private Vec3 firingStation;
    private UUID firingVictim;
    /**
     * Game time before which clearFiringPosition returns the cached firingStation without
     * searching.
     */
    private long nextFiringLane;
    /**
     * When travel to coverPoint began; arriving takes longer than 200 ticks and the cover is
     * abandoned.
     */
    private long coverTravelSince;
    /**
     * Exposed point beside the cover to step out to and shoot from; null while sheltering.
     */
    private Vec3 peekPoint;
    /**
     * Peek searches run at most once every 20 ticks.
     */
    private long nextPeek;

    /** 决策限频计数（tick() 每刻进来，到 0 才真正决策）。 */
    private int decisionCooldown = 0;
    /**
     * Kept apart from tactic so a tactic change is logged once, even if debug output was
     * throttled.
     */
    private Tactic lastLoggedTactic = Tactic.NONE;
    /** 侧翼追踪：当前站位的出发刻 & 卡死冷却截止时刻。 */
    private long flankSince = -1L, flankBlockedUntil = -1L;
    /**
     * Counted down in tick(); debug() prints nothing while it is above zero.
     */
    private int debugCooldown = 0;
    /**
     * Previous friendlyBlocksShot result, so only changes are logged.
     */
    private boolean lastShotBlocked = false;
    // 伏击：是否处于蹲行接近 / 当前是否持有「合法偷袭」窗口。
    private boolean sneaking = false;
    /**
     * Armed when DIG breaks through and the target comes into sight; consumeAmbushBonus spends it
     * on the first hit against ambushVictim.
     */
    private boolean ambushArmed = false;
    private UUID ambushVictim = null;
    // 结构掩体：当前选定的掩体点 / 到位开始的刻 / 不可用冷却。
    private Vec3 coverPoint = null;
    /**
     * coverSince stays -1 until the soldier arrives within 1.5 blocks of coverPoint;
     * coverCooldownUntil blocks COVER until that game time.
     */
    private long coverSince = -1L, coverCooldownUntil = -1L;
    // 无视掩体：当前破坏方块 / 待铲队列 / 破坏进度 / 挥手计数 / 已挖穿 / 换工具前的原主手物。
    private BlockPos digBlock = null;
    /**
     * The front entry is always the block being dug; it is filled from passageBlocks, which yields
     * at most two blocks.
     */
    private final java.util.ArrayDeque<BlockPos> digQueue = new java.util.ArrayDeque<>();
    /**
     * Summed per-tick destroy progress; the block breaks when it reaches 1.
     */
    private float digProgress = 0f;
    /**
     * Swings the arm once every 5 digging ticks.
     */
    private int digSwing = 0;
    /**
     * Set when a block is broken; on leaving DIG with the target in sight, decide() turns it into
     * an ambush.
     */
    private boolean dugThrough = false;
    /**
     * Non-null means a tool was swapped in from the inventory; no further swap happens until
     * restoreTool or dropHeldBackup clears it.
     */
    private net.minecraft.world.item.ItemStack toolBackup = null;
    /**
     * Game time the ambush was armed; -1 when unarmed.
     */
    private long ambushArmedAt = -1L;

    public SoldierCombatBrain(AbstractSoldier soldier) { this.soldier = soldier; }

    /** 立即开战：把决策冷却清零并马上决策一次。 */
    public void beginEngagement() { this.decisionCooldown = 0; tick(); }

    /** 主入口：逐刻推进铲块，每 N 刻做一次战术决策。 */
    public void tick() {
        // With the AI disabled, all tactical state is reset, the borrowed tool is restored, and
        // nothing else runs, including the debug countdown.
        if (!CombatAiConfig.enabled) { squadOrder = SquadCombatCoordinator.Order.NONE; tactic = Tactic.NONE; sneaking = false; clearAmbush(); coverPoint = null; clearDig(); return; }
        if (debugCooldown > 0) debugCooldown--;
        // 攀墙 / 骑乘 / 载具中 → 战斗 AI 静默（不决策不铲块），清空战术状态。
        if (soldier.wallClimb().active() || soldier.isPassenger() || soldier.isVehicleAuthorized()) { squadOrder = SquadCombatCoordinator.Order.NONE; tactic = Tactic.NONE; sneaking = false; clearDig(); clearAmbush(); return; }
        // While marching on a move order the soldier keeps no tactic and digs nothing.
        if (soldier.rtsMove().isMarching()) { squadOrder = SquadCombatCoordinator.Order.NONE; tactic = Tactic.NONE; sneaking = false; clearDig(); clearAmbush(); return; } // 服从移动令 → 不做战斗决策
        // Runs every tick, not only on decision ticks, so a sighting is recorded as soon as it
        // happens.
        markSpottedTarget(); // 看得见的目标记为已发现 → 之后失去视线时可破障去打
        // Setting decisionCooldown to 0 makes the check below fall through, so decide() runs in
        // this same tick.
        tickDigFastExit(); // DIG 中重新获得视线 → 立刻停挖并马上重新决策
        tickDigging();    // 无视掩体：逐刻挖进度 / 挥手（独立于限频）
        // Pre-decrement: with an interval of 5 the cooldown goes 5→4,3,2,1 (return) and reaches 0
        // on the fifth tick, so decide() runs every 5 ticks; an interval below 2 is raised to 2.
        if (--decisionCooldown > 0) return;
        decisionCooldown = Math.max(2, CombatAiConfig.decisionInterval);

        LivingEntity target = soldier.getTarget();
        if (target == null || !target.isAlive()) {
            // 失去目标 → 清掉战术、蹲行、掩体、伏击与铲块状态。
            squadOrder = SquadCombatCoordinator.Order.NONE; setTactic(Tactic.NONE, null); flankSince = -1; sneaking = false; coverPoint = null; coverSince = -1L; clearAmbush(); clearDig(); return;
        }
        // A new target invalidates stations computed against the old one; the firing station
        // tracks its own victim separately.
        if (!target.getUUID().equals(tacticalVictim)) {
            tacticalVictim = target.getUUID();
            retreatStation = null;
            flankStation = null;
            flankHoldUntil = 0L;
            coverPoint = null;
        }
        decide(target);
    }

    /** 战术决策核心：按 撤退 → 掩体 → 破障 → 推进 → 压制 → 侧翼 → 就位 顺序择一。 */
    private void decide(LivingEntity initialTarget) {
        applyFocusFire(initialTarget);
        // Re-read because applyFocusFire may have switched the target; falls back to the passed
        // target if the new one is gone.
        LivingEntity currentTarget = soldier.getTarget();
        LivingEntity target = currentTarget != null && currentTarget.isAlive() ? currentTarget : initialTarget;
        long now = soldier.level().getGameTime();
        // The max(1, …) guard avoids a division by zero when max health is 0.
        double hpRatio = soldier.getHealth() / Math.max(1f, soldier.getMaxHealth());
        double dist = Math.sqrt(soldier.distanceToSqr(target));
        double engageDist = engageRange();
        int squad = squadSize(target);
        squadOrder = SquadCombatCoordinator.order(soldier, target);

        // The first branch that matches wins. Example: retreatHealth 0.3 at 5/20 HP (0.25) gives
        // RETREAT whatever the range. COVER needs low health or a hit from a mob within the last
        // 80 ticks. With a 24-block gun range ADVANCE begins beyond 27.6 blocks. FLANK needs
        // enough squadmates on this target, or an unaware target more than 10 blocks away.
        Tactic next;
        if (CombatAiConfig.retreatHealth > 0 && hpRatio < CombatAiConfig.retreatHealth) next = Tactic.RETREAT;
        else if (CombatAiConfig.seekCover && !immobile()
                && (hpRatio < CombatAiConfig.coverHealthFraction
                    || (soldier.tickCount - soldier.getLastHurtByMobTimestamp() < 80 && soldier.getLastHurtByMob() != null))
                && now >= coverCooldownUntil) next = Tactic.COVER;
        else if (wantDig(target, now)) next = Tactic.DIG;
        else if (dist > engageDist * 1.15) next = Tactic.ADVANCE;
        else if (squadOrder.role() == SquadCombatCoordinator.Role.SUPPORT) next = Tactic.SUPPRESS;
        else if (CombatAiConfig.flank && !immobile()
                && now >= flankHoldUntil
                && (squadOrder.role() == SquadCombatCoordinator.Role.NONE
                    || squadOrder.covered()
                    || !squadOrder.alerted())
                && (squad >= CombatAiConfig.flankMinSquad || (isUnaware(target) && dist > 10))) next = Tactic.FLANK;
        else next = Tactic.HOLD;

        // 离开 COVER：记冷却并清掉掩体点。
        if (next != Tactic.COVER) {
            // Leaving COVER blocks re-entering it for 100 ticks, unless a cooldown is already pending.
            if (tactic == Tactic.COVER && coverCooldownUntil <= now) coverCooldownUntil = now + 100L;
            // Runs on every non-COVER decision, so any return to COVER searches for a fresh point.
            coverPoint = null; coverSince = -1L;
        }
        // DIG：准备铲块队列；离开 DIG 时若已挖穿并看见目标 → 武装一次偷袭。
        if (next == Tactic.DIG) {
            // Keeps the queue current each decision; wantDig has already filled it once.
            ensureDigQueue(target);
        } else {
            // The break-through only arms an ambush if the target is visible at the moment DIG
            // ends; dugThrough is cleared either way.
            if (dugThrough && soldier.hasLineOfSight(target)) {
                ambushArmed = true; ambushVictim = target.getUUID(); ambushArmedAt = now;
                debug("破开掩体 → 追击（首击 ×" + fmt(CombatAiConfig.sneakDamageMultiplier) + "）");
            }
            dugThrough = false; clearDig();
        }

        // Sneak is judged against the new tactic, so it drops as soon as COVER, RETREAT or DIG is
        // chosen.
        setTactic(next, target);
        updateSneak(target, next, dist);
    }

    /**
     * Logs only when the tactic differs from the last logged one.
     */
    private void setTactic(Tactic next, @Nullable LivingEntity target) {
        if (next != tactic) tactic = next;
        if (next != lastLoggedTactic) {
            lastLoggedTactic = next;
            debug("战术→" + next + (target == null ? "" : " 目标#" + target.getId() + " 距" + fmt(soldier.distanceTo(target)) + " 队" + squadSize(target)));
        }
    }

    /**
     * 火力聚焦：当前目标已不是存活的敌方时，在聚焦半径内改选可见敌人中 ID 最小者。
     */
    private void applyFocusFire(LivingEntity current) {
        // The scan below runs only when the current target is dead or no longer an enemy.
        if (!CombatAiConfig.focusFire) return;
        if (current.isAlive() && FOFISystem.isEnemy(soldier, current)) return; // 当前就是敌方 → 不切
        LivingEntity best = null;
        // Candidates must be enemies in line of sight within focusFireRadius of the soldier's box.
        for (LivingEntity e : soldier.level().getEntitiesOfClass(LivingEntity.class,
                soldier.getBoundingBox().inflate(CombatAiConfig.focusFireRadius),
                candidate -> FOFISystem.isEnemy(soldier, candidate) && soldier.hasLineOfSight(candidate))) {
            if (best == null || e.getId() < best.getId()) best = e; // 确定性：取最小 ID（友军间同票）
        }
        // Leaves the target unchanged when no visible enemy is found.
        if (best != null && best != current) { soldier.setTarget(best); debug("集火→#" + best.getId()); }
    }

    // ─── 战术 → 移动落点 ─────

    /** 该士兵用什么战术点移动；返回 null = 用默认落点（不干预）。 */
    @Nullable
    public Vec3 tacticalMoveTarget(LivingEntity target, double desiredDist) {
        // A null result means the soldier's default move point applies.
        if (!CombatAiConfig.enabled) return null;
        // Uses the scan cache, so the threat may be a closer enemy than the target.
        LivingEntity threat = nearestThreat(target);
        // 81 is 9 blocks squared: any tactic turns into an escape when a threat is that close.
        if (tactic == Tactic.RETREAT || soldier.distanceToSqr(threat) < 81) {
            if (tactic == Tactic.COVER) {          // 找掩体途中被迫撤离 → 放弃掩体 + 短冷却
                coverPoint = null; peekPoint = null; coverSince = -1L;
                coverCooldownUntil = soldier.level().getGameTime() + 40L;
            }
            // May be null when every escape direction failed, which leaves the default move point.
            return escapeTarget(threat);
        }
        // ADVANCE, HOLD and SUPPRESS return null and so move by the default logic.
        return switch (tactic) {
            case FLANK   -> flankPoint(target, Math.max(1.2, desiredDist));
            case DIG     -> digApproach(target);
            case COVER   -> coverTarget(target);
            default      -> null; // 其余战术不干预落点
        };
    }

    /** 蹲行：非掩体/撤退/铲块战术下，目标未察觉且距离 > 4 时蹲行接近。 */
    private void updateSneak(LivingEntity target, Tactic next, double dist) {
        // Sneaking also turns off when the sneak option is off, whatever awareness says.
        boolean want = false;
        // Distance 4 is the cutoff: within it the soldier stands up even behind an unaware target.
        if (CombatAiConfig.sneak && next != Tactic.COVER && next != Tactic.RETREAT && next != Tactic.DIG) {
            want = isUnaware(target) && dist > 4.0;
        }
        if (want != sneaking) {                  // 仅变化时翻转并记一条
            sneaking = want;
            debug(want ? "蹲行接近（目标未察觉）" : "起身（已接战）");
        }
    }

    /** 感知层：目标是否「没在看我」——小队已警觉、被我打过或正以我为目标都算已察觉。 */
    private boolean isUnaware(@Nullable LivingEntity target) {
        // A squad-wide alert overrides per-target awareness.
        if (squadOrder.alerted()) return false;
        if (target == null || target.getLastHurtByMob() == soldier) return false; // 被打过→已察觉
        if (target instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == soldier) return false;
        // Both vectors are flattened so pitch does not affect the test.
        Vec3 toMe = soldier.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        Vec3 look = target.getViewVector(1.0f).multiply(1, 0, 1).normalize();
        // A dot below 0.25 means the soldier is more than about 75° off the target's facing, i.e.
        // outside its view cone; without line of sight it also counts as unaware.
        return look.dot(toMe) < 0.25 || !soldier.hasLineOfSight(target); // 不在其视锥/被遮挡 → 难被察觉
    }

    /** 命中时取伤害倍率：偷袭窗口内的首击用潜行倍率（一次性），否则背刺倍率，默认 1。 */
    public float consumeAmbushBonus(LivingEntity victim) {
        // Client-side calls always get 1, so the armed ambush is only spent on the server.
        if (!CombatAiConfig.enabled || victim == null || soldier.level().isClientSide) return 1.0f;
        long now = soldier.level().getGameTime();
        // The window is measured from arming; a first hit more than ambushWindowTicks later falls
        // through to the backstab test.
        if (ambushArmed && ambushVictim != null && ambushVictim.equals(victim.getUUID()) && ambushArmedAt >= 0L
                && now - ambushArmedAt <= CombatAiConfig.ambushWindowTicks) {
            // Disarmed before returning, so only one hit gets the sneak multiplier.
            ambushArmed = false; ambushVictim = null; ambushArmedAt = -1L;
            debug("偷袭首击 → 伤害 ×" + fmt(CombatAiConfig.sneakDamageMultiplier));
            return (float) CombatAiConfig.sneakDamageMultiplier;
        }
        // The backstab multiplier applies to every hit from behind; it is not spent.
        if (CombatAiConfig.backstabMultiplier > 1.0 && isBackstab(victim)) return (float) CombatAiConfig.backstabMultiplier;
        return 1.0f;
    }

    /** 我是否在受害者背后（水平朝向与「受害者→我」夹角大于 120°）。 */
    private boolean isBackstab(LivingEntity victim) {
        // Horizontal only; a soldier directly above or below the victim never counts.
        Vec3 victimToMe = new Vec3(soldier.getX() - victim.getX(), 0, soldier.getZ() - victim.getZ());
        if (victimToMe.lengthSqr() < 1e-4) return false;
        Vec3 look = victim.getViewVector(1.0f);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1e-4) return false;
        // A dot below -0.5 means an angle above 120°. Example: a victim looking along +X with the
        // soldier due −X gives −1, a backstab.
        return flat.normalize().dot(victimToMe.normalize()) < -0.5;
    }

    // ─── 结构掩体：找点 → 到位 → 侧探露头射击 ─────

    @Nullable
    private Vec3 coverTarget(LivingEntity target) {
        // The state machine runs pick a point, travel, arrive, then throttled peek searches; a
        // give-up sets a 100-tick cooldown.
        long now = soldier.level().getGameTime();
        if (coverPoint == null) {
            // A failed search sets the cooldown at once, so decide() stops choosing COVER for 100
            // ticks.
            coverPoint = findCover(target);
            if (coverPoint == null) { coverCooldownUntil = now + 100L; return null; }
            coverSince = -1L; coverTravelSince = now; peekPoint = null; nextPeek = 0L;
        }
        // While peeking with the target in view, both timers are refreshed, so the hold limit does
        // not expire mid-firefight.
        if (peekPoint != null && soldier.canSeeForCombat(target)) { // 露头且看得见 → 续租
            coverSince = now; coverTravelSince = now; return peekPoint;
        }
        // Gives up after coverHoldTicks sheltering in place, or after 200 ticks without arriving.
        if ((coverSince >= 0L && now - coverSince > CombatAiConfig.coverHoldTicks) || (coverSince < 0L && now - coverTravelSince > 200L)) {
            coverPoint = null; peekPoint = null; coverCooldownUntil = now + 100L; return null; // 蹲太久/走不到 → 放弃
        }
        if (peekPoint != null) return peekPoint;
        // 2.25 is 1.5 blocks squared, the arrival radius.
        if (soldier.position().distanceToSqr(coverPoint) > 2.25) return coverPoint; // 还在路上
        if (coverSince < 0L) coverSince = now;
        // If the target is already visible from the cover point, no peek is needed.
        if (soldier.hasLineOfSight(target)) return coverPoint;
        if (now < nextPeek) return coverPoint;
        nextPeek = now + 20L;
        // 沿垂直于目标方向的两侧找一个整体暴露于目标视线的探头点。
        Vec3 across = target.position().subtract(coverPoint).multiply(1, 0, 1).normalize().yRot(1.5707964f);
        // Offsets alternate sides and widen from 1.5 to 5.5 blocks; the first reachable exposed
        // spot wins.
        for (double offset : new double[]{1.5, -1.5, 2.5, -2.5, 4.0, -4.0, 5.5, -5.5}) {
            Vec3 peek = groundSnap(coverPoint.add(across.scale(offset)));
            if (!isSafeStanding(peek)) continue;
            boolean exposed = true;
            // Three rays across the body width (±0.85 along the side axis, 0.42 up) must all reach
            // the target's eye unblocked.
            for (double margin : new double[]{-0.85, 0.0, 0.85}) {
                if (soldier.level().clip(new ClipContext(peek.add(across.scale(margin)).add(0, 0.42, 0),
                        target.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier))
                        .getType() != HitResult.Type.MISS) { exposed = false; break; }
            }
            if (!exposed) continue;
            // Only spots that passed the standing and exposure checks are pathfound, keeping path
            // searches down.
            Path path = soldier.getNavigation().createPath(peek.x, peek.y, peek.z, 0);
            if (path != null && path.canReach()) { peekPoint = peek; return peek; }
        }
        return coverPoint;
    }

    /** 环形采样 12 点，取敌方视线被方块挡住、离自己最近且可达的落脚点。 */
    @Nullable
    private Vec3 findCover(LivingEntity target) {
        Level level = soldier.level();
        Vec3 enemyEye = target.getEyePosition();
        double radius = CombatAiConfig.coverSearchRadius;
        // 12 samples, one every 30° on a circle of coverSearchRadius around the soldier.
        int samples = 12;
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < samples; i++) {
            double ang = Math.PI * 2 * i / samples;
            int bx = Mth.floor(soldier.getX() + Math.cos(ang) * radius);
            int bz = Mth.floor(soldier.getZ() + Math.sin(ang) * radius);
            // The ground search spans the soldier's own height +2 to −5.
            int by = groundYAt(bx, bz, Mth.floor(soldier.getY()));
            if (by == Integer.MIN_VALUE) continue;
            Vec3 cand = new Vec3(bx + 0.5, by, bz + 0.5);
            // The ray runs from the enemy's eye to 1.2 above the candidate; a BLOCK hit means a
            // block hides that spot.
            BlockHitResult los = level.clip(new ClipContext(enemyEye, cand.add(0, 1.2, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
            if (los.getType() != HitResult.Type.BLOCK) continue;
            // Score is squared travel distance, so the nearest hidden spot wins.
            double score = soldier.position().distanceToSqr(cand);
            if (score < bestScore) { bestScore = score; best = cand; }
        }
        if (best == null) return null;
        // Only the single best spot is pathfound; if it is unreachable the search fails without
        // trying the others.
        Path path = soldier.getNavigation().createPath(best.x, best.y, best.z, 1);
        return path != null && path.canReach() ? best : null;
    }

    /** 在 refY+2 到 refY-5 间自上而下找第一个「实地 + 脚/头净空」的落脚高度；无则 Integer.MIN_VALUE。 */
    private int groundYAt(int x, int z, int refY) {
        Level level = soldier.level();
        // Eight heights, top-down, so the highest valid floor in range is returned.
        for (int dy = 2; dy >= -5; dy--) {
            BlockPos feet = new BlockPos(x, refY + dy, z);
            // Unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(feet)) continue;
            BlockState floor = level.getBlockState(feet.below());
            BlockState at = level.getBlockState(feet);
            BlockState head = level.getBlockState(feet.above());
            if (floor.isFaceSturdy(level, feet.below(), Direction.UP) && at.getCollisionShape(level, feet).isEmpty()
                    && head.getCollisionShape(level, feet.above()).isEmpty()) return feet.getY();
        }
        return Integer.MIN_VALUE;
    }

    // ─── 无视掩体：铲开挡在自己与目标之间的方块 ─────

    private void markSpottedTarget() {
        // Records a sighting in SpottingMemory; wantDig later needs one before it will dig toward
        // a hidden target.
        if (!CombatAiConfig.digThroughCover) return;
        LivingEntity t = soldier.getTarget();
        if (t != null && t.isAlive() && soldier.hasLineOfSight(t)) SpottingMemory.mark(t);
    }

    /** 敌方、看不见、近期被发现过、在铲块距离内，且确有可铲方块 → 铲。 */
    private boolean wantDig(LivingEntity target, long now) {
        // Each condition is cheap and checked before the ray work in ensureDigQueue.
        if (!CombatAiConfig.digThroughCover) return false;
        if (!FOFISystem.isEnemy(soldier, target)) return false;
        if (soldier.hasLineOfSight(target)) return false;
        if (!SpottingMemory.wasSpotted(target.getUUID(), now)) return false;
        // Compared as squares to avoid a square root.
        if (soldier.distanceToSqr(target) > CombatAiConfig.digMaxDistance * CombatAiConfig.digMaxDistance) return false;
        // Side effect: fills digQueue and digBlock even when DIG is not chosen.
        ensureDigQueue(target);
        return !digQueue.isEmpty();
    }

    /**
     * Blocks already air or unbreakable are dropped from the front; an empty queue is refilled
     * from fresh rays.
     */
    private void ensureDigQueue(LivingEntity target) {
        while (!digQueue.isEmpty() && isCleared(digQueue.peekFirst())) digQueue.pollFirst();
        if (digQueue.isEmpty()) {
            digQueue.addAll(passageBlocks(target));
            while (!digQueue.isEmpty() && isCleared(digQueue.peekFirst())) digQueue.pollFirst();
        }
        // Progress resets only when the front block changes, so progress on the same block
        // survives repeated calls.
        BlockPos front = digQueue.peekFirst();
        if (front == null) digBlock = null;
        else if (!front.equals(digBlock)) { digBlock = front; digProgress = 0f; } // 换块 → 进度清零
    }

    /** 已是空气或不可破坏 → 视为已清。 */
    private boolean isCleared(BlockPos pos) {
        BlockState s = soldier.level().getBlockState(pos);
        // A destroy speed below 0 marks an unbreakable block, such as bedrock.
        return s.isAir() || s.getDestroySpeed(soldier.level(), pos) < 0f;
    }

    /** 脚高与头高两条射线各自挡路的第一个方块（去重）。 */
    private List<BlockPos> passageBlocks(LivingEntity target) {
        // Rays run at floored foot height +0.5 and +1.5 from soldier to target, which are the two
        // block rows a standing body needs clear.
        List<BlockPos> out = new ArrayList<>(2);
        if (target == null) return out;
        Level level = soldier.level();
        double myFootY = Mth.floor(soldier.getY());
        double targetFootY = Mth.floor(target.getY());
        BlockPos foot = rayBlock(level, new Vec3(soldier.getX(), myFootY + 0.5, soldier.getZ()),
                new Vec3(target.getX(), targetFootY + 0.5, target.getZ()));
        BlockPos head = rayBlock(level, new Vec3(soldier.getX(), myFootY + 1.5, soldier.getZ()),
                new Vec3(target.getX(), targetFootY + 1.5, target.getZ()));
        if (foot != null) out.add(foot);
        // When both rays hit the same block it is queued once.
        if (head != null && !head.equals(foot)) out.add(head);
        return out;
    }

    @Nullable
    private BlockPos rayBlock(Level level, Vec3 from, Vec3 to) {
        // Hits come from collision shapes, so blocks without collision, such as grass, never stop
        // a ray.
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return null;
        if (state.getDestroySpeed(level, pos) < 0f) return null; // 基岩等不可破坏
        return pos;
    }

    /** 站到待铲方块靠自己一侧 1.2 格处。 */
    @Nullable
    private Vec3 digApproach(LivingEntity target) {
        if (digBlock == null) ensureDigQueue(target);
        BlockPos block = digBlock;
        if (block == null) return null;
        // Aims 1.2 blocks from the block centre on the soldier's side, so the block stays within
        // reach.
        Vec3 center = Vec3.atCenterOf(block);
        Vec3 away = new Vec3(soldier.getX() - center.x, 0, soldier.getZ() - center.z);
        // With the soldier exactly over the centre, +X is used as the fallback direction.
        if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
        return groundSnap(center.add(away.normalize().scale(1.2)));
    }

    /**
     * Dropping the queue here keeps no stale target block once the enemy is back in sight.
     */
    private void tickDigFastExit() {
        if (tactic != Tactic.DIG) return;
        LivingEntity t = soldier.getTarget();
        if (t != null && t.isAlive() && soldier.hasLineOfSight(t)) { clearDig(); decisionCooldown = 0; }
    }

    /**
     * Runs every tick while the tactic is DIG, independent of the decision throttle.
     */
    private void tickDigging() {
        if (tactic != Tactic.DIG) return;
        LivingEntity t = soldier.getTarget();
        if (t == null || !t.isAlive()) { clearDig(); return; }
        ensureDigQueue(t);
        if (digBlock == null) return;
        Level level = soldier.level();
        BlockState state = level.getBlockState(digBlock);
        double reach = CombatAiConfig.digReach;
        // Out of reach the soldier only walks; no progress accrues.
        if (soldier.getEyePosition().distanceToSqr(Vec3.atCenterOf(digBlock)) > reach * reach) return; // 够不着 → 先走近
        // Tool swapping happens only once in reach, so the held weapon stays out while
        // approaching.
        ensureBestTool();
        ItemStack held = soldier.getMainHandItem();
        // Example: a step of 0.1 per tick breaks the block after 10 ticks.
        float step = SoldierDigging.destroyProgress(soldier, held, state, level, digBlock);
        // A block the held item cannot damage is skipped rather than blocking the queue.
        if (step <= 0f) { digQueue.pollFirst(); digBlock = null; digProgress = 0f; return; } // 挖不动 → 跳过
        digProgress += step;
        if (++digSwing >= 5) { digSwing = 0; soldier.swing(InteractionHand.MAIN_HAND); }
        if (digProgress < 1f) return;
        // The block is broken with the tool read before this tick's progress, so drops and
        // durability use that same item.
        breakBlockLikePlayer(level, digBlock, state, held);
        dugThrough = true;
        debug("挖开掩体方块 → 继续掘进");
        digQueue.pollFirst(); digBlock = null; digProgress = 0f;
    }

    /** 像玩家一样破坏：破坏特效、按配置掉落（需合适工具）与工具耐久。 */
    private void breakBlockLikePlayer(Level level, BlockPos pos, BlockState state, ItemStack held) {
        // Harvest rights and the block entity are read before removal, since both are gone
        // afterwards.
        boolean harvest = SoldierDigging.correctToolForDrops(held, state);
        BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        // Level event 2001 plays the break effect; fire blocks skip it.
        if (!(state.getBlock() instanceof BaseFireBlock)) level.levelEvent(2001, pos, Block.getId(state));
        // If the block could not be removed, no drops or tool damage follow.
        if (!level.removeBlock(pos, false)) return;
        if (CombatAiConfig.digDrops && harvest) Block.dropResources(state, level, pos, be, soldier, held);
        if (CombatAiConfig.digToolDamage) SoldierDigging.damageTool(soldier, held, state, level, pos);
    }

    /** 从背包换上最合适的工具，原主手物备份到 toolBackup。 */
    private void ensureBestTool() {
        // A tool already borrowed is kept for later blocks rather than swapped again.
        if (!CombatAiConfig.digAutoEquipTool || digBlock == null || toolBackup != null) return;
        BlockState state = soldier.level().getBlockState(digBlock);
        if (state.isAir()) return;
        int toolSlot = SoldierDigging.bestToolSlot(soldier, state);
        // A negative slot means the inventory has no better tool.
        if (toolSlot < 0) return;
        Container inv = soldier.getInventory();
        ItemStack better = inv.getItem(toolSlot);
        ItemStack current = soldier.getMainHandItem();
        // Identity comparison: only a different stack instance is swapped in.
        if (!better.isEmpty() && current != better) {
            // The slot is emptied before equipping so the item exists in only one place.
            inv.setItem(toolSlot, ItemStack.EMPTY);
            soldier.setItemSlot(EquipmentSlot.MAINHAND, better);
            toolBackup = current;
            debug("换上工具 " + better.getHoverName().getString() + " 挖掩体");
        }
    }

    /** 换回原主手物，工具放回背包（满则掉地）。 */
    private void restoreTool() {
        // The field is cleared first, so a second call does nothing.
        if (toolBackup == null) return;
        ItemStack backup = toolBackup;
        toolBackup = null;
        ItemStack tool = soldier.getMainHandItem();
        soldier.setItemSlot(EquipmentSlot.MAINHAND, backup);
        // The borrowed tool goes back to the first empty slot, which may differ from where it came
        // from.
        if (!tool.isEmpty() && tool != backup) stash(tool);
    }

    /**
     * Uses the first empty slot; with none, the stack is dropped at the soldier's feet.
     */
    private void stash(ItemStack stack) {
        Container inv = soldier.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, stack); return; }
        }
        Containers.dropItemStack(soldier.level(), soldier.getX(), soldier.getY(), soldier.getZ(), stack);
    }

    /**
     * Also restores the original main-hand item, so every exit from DIG through this call returns
     * the weapon.
     */
    private void clearDig() {
        digBlock = null;
        digProgress = 0f;
        digSwing = 0;
        digQueue.clear();
        restoreTool();
    }

    /** 把备份的原主手物掉在地上（不再换回）。 */
    public void dropHeldBackup() {
        if (toolBackup == null) return;
        ItemStack backup = toolBackup;
        toolBackup = null;
        if (!backup.isEmpty()) Containers.dropItemStack(soldier.level(), soldier.getX(), soldier.getY(), soldier.getZ(), backup);
    }

    /**
     * True only while DIG is the tactic and both options are on.
     */
    public boolean isDigging() {
        return CombatAiConfig.enabled && CombatAiConfig.digThroughCover && tactic == Tactic.DIG;
    }

    private boolean immobile() { return soldier.isPassenger(); }

    /**
     * Also clears dugThrough, so a break-through cannot arm an ambush after this reset.
     */
    private void clearAmbush() {
        ambushArmed = false;
        ambushVictim = null;
        ambushArmedAt = -1L;
        dugThrough = false;
    }

    public boolean isSneaking() { return sneaking; }

    /**
     * Crouch follows sneak only when the crouch option is on.
     */
    public boolean crouchWanted() { return CombatAiConfig.enabled && CombatAiConfig.sneakCrouch && sneaking; }

    /** 持枪、远距（≥8 格）、站定且看得见目标 → 匍匐射击；撤退/铲块/侧翼/水中/近身有威胁时不趴。 */
    public boolean proneWanted() {
        // Stationary means navigation is done and horizontal speed squared is below 0.008. An
        // already prone soldier stays down while the target is over 12 blocks away (144 squared).
        // The target must be at least 8 blocks away (64) and no live close threat within 12
        // blocks.
        Entity target = soldier.getEngagementTarget();
        return CombatAiConfig.enabled && target != null
                && soldier.getMainHandItem().getItem() instanceof GunItem
                && ((soldier.getNavigation().isDone() && soldier.getDeltaMovement().horizontalDistanceSqr() < 0.008)
                    || (soldier.isCombatProne() && soldier.distanceToSqr(target) > 144.0))
                && soldier.distanceToSqr(target) >= 64.0 && soldier.canSeeForCombat(target)
                && (closeThreat == null || !closeThreat.isAlive() || soldier.distanceToSqr(closeThreat) > 144.0)
                && tactic != Tactic.RETREAT && tactic != Tactic.DIG && tactic != Tactic.FLANK && !soldier.isInWater();
    }

    /** 蹲行侧翼途中（尚未到站位且不在目标背后）→ 暂不开火。 */
    public boolean holdsAmbushFire(LivingEntity target) {
        // 6.25 is 2.5 blocks squared; within it, or from behind the target, firing is allowed.
        return CombatAiConfig.sneak && tactic == Tactic.FLANK && sneaking
                && flankStation != null && soldier.position().distanceToSqr(flankStation) > 6.25
                && !isBackstab(target);
    }

    /** 移动系数：蹲行慢一点、匍匐更慢；撤退或近身有威胁时加速。 */
    public double speedFactor() {
        // A live close threat within 9 blocks (81) overrides sneak and prone slowing.
        if (tactic == Tactic.RETREAT
                || (closeThreat != null && closeThreat.isAlive() && soldier.distanceToSqr(closeThreat) < 81)) return 1.25;
        return sneaking ? CombatAiConfig.sneakSpeedFactor : soldier.isCombatProne() ? 0.55 : 1.0;
    }

    // ─── 开火记录 ──

    /** 记录一次开火（供 hasFiredAt / isFlankSettled 判定）。 */
    public void recordShot(net.minecraft.world.entity.Entity target) {
        // Stores time and target by UUID so hasFiredAt matches across entity reloads.
        this.lastShotAt = soldier.level().getGameTime();
        this.lastShotTarget = target.getUUID();
    }

    /** 最近 {@code withinTicks} 刻内是否对该目标开过火。 */
    public boolean hasFiredAt(net.minecraft.world.entity.Entity target, int withinTicks) {
        // Example: a shot at tick 1000 checked at 1050 with withinTicks 60 passes.
        return target.getUUID().equals(lastShotTarget) && soldier.level().getGameTime() - lastShotAt <= withinTicks;
    }

    /**
     * 侧翼是否已就位：导航未走完 → false；到位等待期内 → true；否则需在站位附近且近期对目标开过火。
     */
    public boolean isFlankSettled() {
        // A soldier still walking is never settled.
        if (!soldier.getNavigation().isDone()) return false;
        // Arrival sets flankHoldUntil to arrival+120, so this holds true for 240 ticks after
        // arrival.
        if (flankHoldUntil > 0 && soldier.level().getGameTime() < flankHoldUntil + 120) return true;
        LivingEntity t = soldier.getTarget();
        // Otherwise the soldier must be within 4 blocks (16 squared) of the station and have fired
        // at the target in the last 60 ticks.
        return flankStation != null && soldier.position().distanceToSqr(flankStation) < 16
                && t != null && hasFiredAt(t, 60);
    }

    /** 压制角色：原地站位射击。 */
    public boolean holdsSupportPosition() { return tactic == Tactic.SUPPRESS; }

    /** 小队协调器分配的角色。 */
    public SquadCombatCoordinator.Role squadRole() { return squadOrder.role(); }

    // ─── 生存：找最近有效威胁 & 反向逃逸点 ────────────────────────

    @Nullable
    private LivingEntity nearestThreat(LivingEntity primary) {
        // Rescans every 10 ticks; between scans the cached closeThreat and nearbyThreats are
        // reused.
        long now = soldier.level().getGameTime();
        if (now >= nextThreatScan) {
            nextThreatScan = now + 10L;
            closeThreat = null;
            // 144 is 12 blocks squared, matching the inflate radius.
            double best = 12 * 12;
            nearbyThreats = soldier.level().getEntitiesOfClass(LivingEntity.class,
                    soldier.getBoundingBox().inflate(12), e -> FOFISystem.isEnemy(soldier, e));
            for (LivingEntity e : nearbyThreats) {
                double d = soldier.distanceToSqr(e); if (d < best) { best = d; closeThreat = e; }
            }
        }
        // The enemy check is repeated because the cache may be up to 10 ticks old; the primary
        // target wins unless the close threat is nearer.
        return closeThreat != null && FOFISystem.isEnemy(soldier, closeThreat)
                && soldier.distanceToSqr(closeThreat) < soldier.distanceToSqr(primary)
                ? closeThreat : primary;
    }

    @Nullable
    private Vec3 escapeTarget(LivingEntity threat) {
        // Progress must improve by more than 0.15 squared distance to count.
        long now = soldier.level().getGameTime();
        double remaining = retreatStation == null ? Double.MAX_VALUE
                : soldier.position().distanceToSqr(retreatStation);
        if (remaining < escapeDistance - 0.15) {
            escapeDistance = remaining;
            escapeProgressAt = now;
        }
        // Stale when there is no plan, the soldier is within 2 blocks, navigation stopped, the
        // threat moved over 3 blocks, the station lies within 8 blocks of the threat, or progress
        // stalled for 20 ticks.
        boolean stale = retreatStation == null || remaining < 4.0 || soldier.getNavigation().isDone()
                || retreatThreatPosition == null
                || threat.position().distanceToSqr(retreatThreatPosition) > 9.0
                || retreatStation.distanceToSqr(threat.position()) < 64.0
                || now - escapeProgressAt > 20L;
        // Replanning is throttled to every 12 ticks even when stale; meanwhile the old station is
        // kept.
        if (stale && now >= nextEscapePlan) {
            nextEscapePlan = now + 12L;
            retreatStation = retreatPoint(threat);
            retreatThreatPosition = threat.position();
            escapeProgressAt = now;
            escapeDistance = Double.MAX_VALUE;
        }
        // Null means no escape was found, so the caller falls back to the default move point.
        return retreatStation;
    }

    /** 远离所有近邻威胁、站得住且可达的撤退点（null = 四面皆死路 → 原地应战）。 */
    @Nullable
    private Vec3 retreatPoint(LivingEntity threat) {
        // Flattened so the retreat direction is horizontal.
        Vec3 away = soldier.position().subtract(threat.position());
        away = new Vec3(away.x, 0, away.z);
        // A random heading is used when the soldier stands exactly on the threat.
        if (away.lengthSqr() < 1e-4) { double a = soldier.getRandom().nextDouble() * Math.PI * 2; away = new Vec3(Math.cos(a), 0, Math.sin(a)); }
        away = away.normalize();
        List<Vec3> candidates = new ArrayList<>();
        // Distance in blocks to the nearest threat from where the soldier stands now.
        double currentScore = Math.sqrt(threatDistance(soldier.position(), threat));
        // 27 candidates: distances 10, 6 and 3 times nine headings, from straight away to ±160°.
        for (double dist : new double[]{10, 6, 3}) for (double yaw : new double[]{0, 40, -40, 80, -80, 120, -120, 160, -160}) {
            Vec3 p = groundSnap(soldier.position().add(rotateY(away, Math.toRadians(yaw)).scale(dist)));
            // A candidate must stand safely and put at least one more block between the soldier
            // and every nearby threat.
            if (isSafeStanding(p) && Math.sqrt(threatDistance(p, threat)) > currentScore + 1) candidates.add(p);
        }
        // Sorted by squared threat distance minus 0.15 × squared travel, best first. Example: 200
        // with travel 100 scores 185 and beats 180 with travel 9 (178.65).
        candidates.sort(java.util.Comparator.<Vec3>comparingDouble(p -> threatDistance(p, threat) - 0.15 * p.distanceToSqr(soldier.position())).reversed());
        // Path searches run in sorted order until one reaches; unreachable candidates cost a
        // search each.
        for (Vec3 point : candidates) {
            Path path = soldier.getNavigation().createPath(point.x, point.y, point.z, 0);
            if (path != null && path.canReach()) return point;
        }
        debug("后撤方向全不安全 → 原地应战");
        return null;
    }

    /**
     * Squared distance to the nearest live threat, the primary included; dead scan entries are
     * ignored.
     */
    private double threatDistance(Vec3 point, LivingEntity primary) {
        double best = point.distanceToSqr(primary.position());
        for (LivingEntity other : nearbyThreats) if (other.isAlive()) best = Math.min(best, point.distanceToSqr(other.position()));
        return best;
    }

    /**
     * Rotates in the XZ plane by yaw radians and zeroes Y.
     */
    private static Vec3 rotateY(Vec3 vector, double yaw) {
        double cos = Math.cos(yaw); double sin = Math.sin(yaw);
        return new Vec3(vector.x * cos - vector.z * sin, 0, vector.x * sin + vector.z * cos);
    }

    /**
     * Requires a sturdy top face below, clear feet and head, and no hazard at any of the three
     * blocks.
     */
    private boolean isSafeStanding(Vec3 p) {
        Level l = soldier.level();
        BlockPos f = BlockPos.containing(p.x, p.y, p.z);
        if (!l.getBlockState(f.below()).isFaceSturdy(l, f.below(), Direction.UP)) return false; // 悬崖/流体
        if (!isPassable(l, f) || !isPassable(l, f.above())) return false; // 脚+头净空
        return !isHazard(l, f) && !isHazard(l, f.below()) && !isHazard(l, f.above()); // 岩浆/火/仙人掌等
    }
    private static boolean isPassable(Level l, BlockPos p) {
        return l.getBlockState(p).getCollisionShape(l, p).isEmpty();
    }
    /**
     * Checks lava fluid, any fire block, and a fixed set of damaging or trapping blocks.
     */
    private static boolean isHazard(Level l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        if (s.getFluidState().is(FluidTags.LAVA)) return true;
        if (s.getBlock() instanceof BaseFireBlock) return true;
        return s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CACTUS) || s.is(Blocks.POWDER_SNOW)
                || s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE);
    }

    // ─── 侧翼：绕到目标侧面/背后的站位 ────
    //
    //    侧向取自小队分配的 flankSide，未分配时按槽位奇偶；目标未察觉时改绕其背后。
    //    到位后原地等待，超时或全不可达时进入冷却（期间不再给出侧翼落点）。

    @Nullable
    private Vec3 flankPoint(LivingEntity target, double desiredDist) {
        // Cycle: pick a station, travel up to 160 ticks, hold on arrival, and cool down on timeout
        // or when nothing is reachable.
        long now = soldier.level().getGameTime();
        // During the cooldown no flank point is given, so the default move point applies.
        if (now < flankBlockedUntil) return null; // 卡死冷却期
        if (flankStation != null) {               // 站位进行中/已到位
            // 6.25 is 2.5 blocks squared; arrival sets a 120-tick hold, which keeps decide() from
            // choosing FLANK until it ends.
            if (soldier.position().distanceToSqr(flankStation) < 6.25) { // 到位：原地等待
                flankHoldUntil = now + 120L; flankStation = null; return null;
            }
            if (now - flankSince < 160L) return flankStation; // 还在赶路
            // Travel timed out: the station is dropped and flanking pauses for 100 ticks.
            flankStation = null; flankBlockedUntil = now + 100L; return null; // 赶路超时 → 冷却
        }
        // 目标→我的水平方向；未察觉时改用目标朝向的反方向（背后）
        Vec3 toMe = soldier.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // The soldier directly over the target gives no direction to work from.
        if (toMe.lengthSqr() < 0.01) return null;
        boolean strike = CombatAiConfig.sneak && isUnaware(target);
        // Against an unaware target the approach goes behind it, opposite its horizontal facing.
        if (strike) toMe = target.getViewVector(1.0f).multiply(1, 0, 1).normalize().scale(-1);
        // The squad's flankSide wins; otherwise even slots go to +1 and odd to −1, so neighbours
        // split sides.
        double side = squadOrder.flankSide() != 0 ? squadOrder.flankSide() : (stableSlot() & 1) == 0 ? 1.0 : -1.0;
        // 按顺序试几个偏转角，取第一个站得住且可达的点
        double[] jitters = strike ? new double[]{side * 0.45, -side * 0.45, 0} : new double[]{side * 1.05, side * 0.65, -side * 0.85};
        // Angles are radians: 1.05 ≈ 60°, 0.65 ≈ 37°, 0.45 ≈ 26°; behind-approaches stay narrow
        // and end on the straight line.
        for (double j : jitters) {
            Vec3 dir = toMe.yRot((float) j);
            // The station lies desiredDist from the target, not from the soldier.
            Vec3 p = groundSnap(target.position().add(dir.scale(desiredDist))); // 贴地
            if (!isSafeStanding(p)) continue;
            Path path = soldier.getNavigation().createPath(p.x, p.y, p.z, 0);
            if (path != null && path.canReach()) { flankStation = p; flankSince = now; return p; }
        }
        // 80 ticks is 4 seconds.
        flankBlockedUntil = now + 80L; // 哪侧都不可达：4s 后重试
        return null;
    }

    /** 稳定槽位：优先队形序号，否则取 UUID 哈希（非负）。 */
    private int stableSlot() {
        // Computed once; later formation changes do not update it.
        if (slot < 0) {
            int idx = soldier.getFormationIndex();
            // Masking the sign bit keeps the hash non-negative so the parity test in flankPoint is
            // stable.
            slot = idx >= 0 ? idx : soldier.getUUID().hashCode() & 0x7fffffff;
        }
        return slot;
    }

    /** 把点贴到附近地面；找不到落脚高度则原样返回。 */
    private Vec3 groundSnap(Vec3 v) {
        // Keeps x and z exact and only replaces y with the found floor.
        int x = Mth.floor(v.x);
        int z = Mth.floor(v.z);
        int y = groundYAt(x, z, Mth.floor(v.y));
        if (y == Integer.MIN_VALUE) return v;
        return new Vec3(v.x, y, v.z);
    }

    // ─── 射线：友军挡枪判定 & 侧移找清晰射位 ─

    /** 射线是否被友方挡住？状态变化时记一条。 */
    public boolean friendlyBlocksShot(net.minecraft.world.entity.Entity target) {
        // Checked from the soldier's current eye position.
        boolean blocked = SoldierFireControl.blocked(soldier, target, soldier.getEyePosition());
        if (blocked != lastShotBlocked) {
            lastShotBlocked = blocked;
            debug(blocked ? "友军挡在射线上→停火" : "射线已清→恢复开火");
        }
        return blocked;
    }

    /** 在身侧 2.5/4/6 格找站得住、无友军挡枪且视线通的射位（限频缓存，最多试 2 次寻路）。 */
    @Nullable
    public Vec3 clearFiringPosition(net.minecraft.world.entity.Entity target) {
        // Server only; client calls return null.
        if (!(soldier.level() instanceof net.minecraft.server.level.ServerLevel level)) return null;
        long now = level.getGameTime();
        // A new target drops the cached station and lifts the throttle.
        if (!target.getUUID().equals(firingVictim)) {
            firingVictim = target.getUUID();
            nextFiringLane = 0L;
            firingStation = null;
        }
        if (now < nextFiringLane) return firingStation;
        // 24 plus the low three bits of the entity ID (24–31 ticks) spreads searches among
        // soldiers.
        nextFiringLane = now + 24L + (soldier.getId() & 7);
        firingStation = null;
        Vec3 away = target.position().subtract(soldier.position()).multiply(1, 0, 1).normalize();
        // Side is the horizontal perpendicular to the line toward the target.
        Vec3 side = new Vec3(away.z, 0, -away.x);
        // ID parity picks which side is tried first, so neighbours tend to step apart.
        int start = (soldier.getId() & 1) == 0 ? 1 : -1;
        int routeSearches = 0;
        // Six candidates: 2.5, 4 and 6 blocks on each side, nearest first.
        for (double radius : new double[]{2.5, 4.0, 6.0}) for (int direction : new int[]{start, -start}) {
            Vec3 raw = soldier.position().add(side.scale(radius * direction));
            Vec3 point = RtsOrders.standing(level, raw);
            if (point == null) continue;
            // The standing box must fit at the candidate without collision.
            if (!level.noCollision(soldier, soldier.getDimensions(Pose.STANDING).makeBoundingBox(point))) continue;
            Vec3 eye = point.add(0, soldier.getEyeHeight(), 0);
            if (SoldierFireControl.blocked(soldier, target, eye)) continue;
            // The sight line must reach the aim point without hitting any block.
            BlockHitResult los = level.clip(new ClipContext(eye, SoldierFireControl.aim(target),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
            if (los.getType() != HitResult.Type.MISS) continue;
            // At most two path searches run per refresh; a third candidate that passes the checks
            // ends the search with null.
            if (routeSearches++ >= 2) return null;
            Path route = soldier.getNavigation().createPath(BlockPos.containing(point), 0);
            if (route != null && route.canReach()) { firingStation = point; return point; }
        }
        return null;
    }

    // ─── 队形防堵：软排斥力（附近友军的背向合成，限幅，限频）──────

    public Vec3 separationOffset() {
        // Cached for 10 ticks; each call in between returns the last push.
        if (!CombatAiConfig.enabled || !CombatAiConfig.separation) return Vec3.ZERO;
        long now = soldier.level().getGameTime();
        if (now < nextSeparation) return separation;
        nextSeparation = now + 10L;
        double radius = CombatAiConfig.separationRadius;
        // Only friendly soldiers within separationRadius count.
        List<AbstractSoldier> allies = soldier.level().getEntitiesOfClass(AbstractSoldier.class,
                soldier.getBoundingBox().inflate(radius),
                a -> a != soldier && FOFISystem.isFriendly(soldier, a));
        if (allies.isEmpty()) return separation = Vec3.ZERO;
        Vec3 push = Vec3.ZERO;
        for (AbstractSoldier a : allies) {
            // Horizontal vector from the ally to this soldier.
            Vec3 away = new Vec3(soldier.getX() - a.getX(), 0, soldier.getZ() - a.getZ());
            double d = away.length();
            // Exact overlap would give a zero vector, so a random unit direction with d = 1 is
            // used instead.
            if (d < 1e-4) {   // 精确叠位 → 随机方向散开
                double ang = soldier.getRandom().nextDouble() * Math.PI * 2;
                away = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                d = 1;
            }
            // away scaled by 1/d has unit length, so each ally adds one unit of push; two allies
            // on opposite sides cancel out.
            push = push.add(away.scale(1.0 / d)); // 近者强推（1/d 梯度）
        }
        push = push.scale(CombatAiConfig.separationStrength);
        double len = push.length();
        // Example: radius 3, strength 1, four allies all to the west give length 4, clamped to 3
        // pointing east.
        if (len > radius && len > 1e-4) push = push.normalize().scale(radius); // 限幅到排斥半径
        return separation = push;
    }

    public Tactic tactic() { return tactic; }

    /** 附近友军中同样以该目标作为攻击目标的数量（含自己）。 */
    private int squadSize(@Nullable LivingEntity target) {
        // Counts this soldier plus friendly soldiers within 24 blocks whose target is this same
        // entity instance.
        if (target == null) return 1;
        List<AbstractSoldier> friends = soldier.level().getEntitiesOfClass(AbstractSoldier.class,
                soldier.getBoundingBox().inflate(24),
                a -> a != soldier && FOFISystem.isFriendly(soldier, a) && a.getTarget() == target);
        return 1 + friends.size();
    }

    /** 理想交战距离：优先 getDynamicRangedRange()，否则持枪 24、近战 3。 */
    private double engageRange() {
        // A positive dynamic range wins; otherwise gun holders use 24 and others 3.
        double r = soldier.getDynamicRangedRange();
        if (r > 0) return r;
        if (soldier.getItemInHand(InteractionHand.MAIN_HAND).getItem() instanceof  com.atsuishio.superbwarfare.item.gun.GunItem) return 24.0; // 远程通用
        return 3.0; // 近身通用
    }

    /**
     * Throttled to one message per 20 ticks per soldier; higher debug levels also show it on the
     * commander's screen.
     */
    private void debug(String msg) {
        if (CombatAiConfig.debugLevel <= 0 || debugCooldown > 0) return;
        debugCooldown = 20; // 单兵 ≤1 条/秒，免淹日志
        Modutils.LOGGER.info("[combat] " + shortName() + " " + msg);
        if (CombatAiConfig.debugLevel >= 2) { // 指挥员近旁 → 屏显
            Player cmd = soldier.getCommander(soldier.level());
            // Only a commander within 48 blocks gets the message, shown in the action bar.
            if (cmd != null && soldier.distanceToSqr(cmd) <= 48 * 48)
                cmd.displayClientMessage(Component.literal("§b[AI] §f" + shortName() + " §7" + msg), true);
        }
    }
    private String shortName() { // 日志识别用名字
        // Display name, used to tell soldiers apart in logs.
        return soldier.getName().getString();
    }
    private static String fmt(double v) { return String.format("%.1f", v); }
}
