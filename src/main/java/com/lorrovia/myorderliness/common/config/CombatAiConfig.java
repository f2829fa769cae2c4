/*
 * Declares every combat AI setting as an entry on one NeoForge config spec, and keeps a plain
 * static copy of each value that can be read without going through the spec. The static
 * initializer runs top to bottom, so each BUILDER call adds its entry before SPEC is built from
 * all of them. register hands SPEC to the mod container as a common config and then calls reload.
 * reload copies every spec entry into its matching lowercase field, and any value that cannot be
 * read falls back to a literal default. The lowercase fields change only when reload runs.
 */
package com.lorrovia.myorderliness.common.config;

import com.lorrovia.myorderliness.utils.Modutils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 战斗 AI 的全部开关与参数，独立配置文件 combat_ai.toml。
 *
 * 行为总开关：
 *  - {@code enabled = false}：士兵完全回到原版/既有战斗手感，所有智能行为停用。
 *  - {@code enabled = true}：按各子开关启用。
 */
public final class CombatAiConfig {

    /**
     * One builder is shared by every entry below. Because static fields initialize in textual
     * order, a new entry must be declared above SPEC or it will not be part of the built spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ===== 小队协同 =====
    public static final ModConfigSpec.BooleanValue SQUAD_COORDINATION = BUILDER
            .comment("Share contacts and assign covering fire and maneuver roles to nearby allied foot soldiers.")
            .define("squadCoordination", true);
    /**
     * Accepted range is 8 to 48 blocks. The default of 24 is repeated in the squadRadius field and
     * in its reload fallback.
     */
    public static final ModConfigSpec.DoubleValue SQUAD_RADIUS = BUILDER
            .comment("Local coordination radius in blocks; no world-wide soldier search.")
            .defineInRange("squadRadius", 24.0, 8.0, 48.0);

    // ===== 通用 =====
    /** 总开关：false = 士兵回到原版/既有战斗手感，停用一切智能战斗行为。 */
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("总开关：false = 士兵完全回到原版/既有战斗手感（所有智能行为停用）。")
            .define("enabled", true);
    /**
     * Only three levels exist. The default of 1 matches the debugLevel field that register prints.
     */
    public static final ModConfigSpec.IntValue DEBUG_LEVEL = BUILDER
            .comment("调输出：0=关；1=游戏日志；2=日志+给指挥官发动作栏消息。")
            .defineInRange("debugLevel", 1, 0, 2);
    /** 决策节流（tick）：战术/目标每多少 tick 重算一次。 */
    public static final ModConfigSpec.IntValue DECISION_INTERVAL = BUILDER
            .comment("决策节流（tick）：战术/目标每多少 tick 重算一次。太小会原地抖，太大反应慢。")
            .defineInRange("decisionIntervalTicks", 10, 2, 100);

    /**
     * These two plain mirrors sit among the spec entries but add nothing to the spec. reload fills
     * them like the other mirrors.
     */
    public static boolean squadCoordination = true;
    public static double squadRadius = 24.0;

    // ===== 挨打反击：谁打我 =====
    /** 挨打立刻还手（只对 FOFI 认定的敌人）。 */
    public static final ModConfigSpec.BooleanValue RETALIATE = BUILDER
            .comment("挨打立刻还手（只对 FOFI 认定的敌人；友军永不还手）。")
            .define("retaliate", true);
    /** 呼叫友军半径（格）：本兵被打 → 此范围内同阵营友军一起进入战斗。 */
    public static final ModConfigSpec.DoubleValue ALERT_RADIUS = BUILDER
            .comment("呼叫友军半径（格）：一个兵被打时，这个范围内同阵营友军一起进入战斗。")
            .defineInRange("alertRadius", 16.0, 0.0, 64.0);

    // ===== 战术：分离 / 侧翼 / 集火 =====
    public static final ModConfigSpec.BooleanValue SEPARATION = BUILDER
            .comment("分离力：让士兵不挤在同一格（Reynolds separation）。")
            .define("separation", true);
    /**
     * Ranges from 0.5 to 8 blocks, with a default of 2.5.
     */
    public static final ModConfigSpec.DoubleValue SEPARATION_RADIUS = BUILDER
            .comment("分离力作用半径（格）。")
            .defineInRange("separationRadius", 2.5, 0.5, 8.0);
    /**
     * Zero is inside the range. By its comment this scales the offset, so 0 leaves the move target
     * unshifted and 2.0 doubles the offset.
     */
    public static final ModConfigSpec.DoubleValue SEPARATION_STRENGTH = BUILDER
            .comment("分离力强度（叠加到走位目标点上的偏移倍数）。")
            .defineInRange("separationStrength", 2.0, 0.0, 10.0);

    /**
     * This only switches flanking on or off. The squad-size threshold is set separately just
     * below.
     */
    public static final ModConfigSpec.BooleanValue FLANK = BUILDER
            .comment("侧翼包抄：小队围住目标分散进入，而非一路正面冲。")
            .define("flank", true);
    /**
     * The lower bound of 2 means a setting can never ask for flanking by a single attacker.
     */
    public static final ModConfigSpec.IntValue FLANK_MIN_SQUAD = BUILDER
            .comment("达到几人同打一个目标才启用包抄（人太少包抄反而绕远）。")
            .defineInRange("flankMinSquadSize", 2, 2, 32);

    /** 边绕边打：包抄途中只要看得见且在射程内就开火；关则到位才打。 */
    public static final ModConfigSpec.BooleanValue FIRE_WHILE_FLANKING = BUILDER
            .comment("边绕边打：包抄途中只要看得见且射程内就开火（false=到位才打）。")
            .define("fireWhileFlanking", true);

    public static final ModConfigSpec.BooleanValue FOCUS_FIRE = BUILDER
            .comment("集火：全队收敛到同一个敌人（确定性规则：可见敌人里 entityId 最小）。")
            .define("focusFire", true);
    /**
     * Allows 4 to 96 blocks, a wider reach than the squad radius allows.
     */
    public static final ModConfigSpec.DoubleValue FOCUS_FIRE_RADIUS = BUILDER
            .comment("集火候选搜索半径（格）。")
            .defineInRange("focusFireRadius", 32.0, 4.0, 96.0);

    /** 友军火力规避：射线上挡着友军（指挥官本人 / 同指挥官士兵 / 同队成员 / 无指挥官的我方士兵）就不开火。 */
    public static final ModConfigSpec.BooleanValue AVOID_FRIENDLY_FIRE = BUILDER
            .comment("友军火力规避：射线上挡着友军（指挥官本人 / 同指挥官士兵 / 同队成员 / 无指挥官的我方士兵）时不开火。")
            .define("avoidFriendlyFire", true);
    /**
     * Worked example: a friend with half-width 0.3 under the default 0.6 clearance counts as
     * blocking when the ray passes within 0.9 blocks of its center.
     */
    public static final ModConfigSpec.DoubleValue FRIENDLY_FIRE_CLEARANCE = BUILDER
            .comment("挡枪判定余量（格）：射线到友军中心距离 < (友军半宽 + 此值) 即算挡住。")
            .defineInRange("friendlyFireClearance", 0.6, 0.1, 3.0);

    // ===== 偷袭 =====
    /** 蹲行潜行：还没察觉我时蹲下放慢脚步接近（只影响移动手感/姿态，不产生伤害加成）。 */
    public static final ModConfigSpec.BooleanValue SNEAK = BUILDER
            .comment("蹲行潜行：目标还没察觉我时，蹲下放慢脚步接近（只影响移动手感/姿态，不产生伤害加成）。")
            .define("sneak", true);
    /** 偷袭首击伤害倍率——只在『曾目击 → 躲进掩体 → 被挖出来后首次命中』时生效。 */
    public static final ModConfigSpec.DoubleValue SNEAK_DAMAGE_MULTIPLIER = BUILDER
            .comment("偷袭首击伤害倍率——只在『曾目击 → 躲进掩体 → 被挖出来后首次命中』时生效。")
            .defineInRange("sneakDamageMultiplier", 2.0, 1.0, 10.0);
    /** 背后攻击伤害倍率（从目标背后 60° 内命中）。1.0 = 关。 */
    public static final ModConfigSpec.DoubleValue BACKSTAB_MULTIPLIER = BUILDER
            .comment("背后攻击伤害倍率（从目标背后 60° 内命中）。1.0 = 关。")
            .defineInRange("backstabMultiplier", 1.5, 1.0, 10.0);
    /** 蹲行速度倍率（<1 走得慢，潜行感）。 */
    public static final ModConfigSpec.DoubleValue SNEAK_SPEED_FACTOR = BUILDER
            .comment("蹲行速度倍率（<1 走得慢，潜行感）。")
            .defineInRange("sneakSpeedFactor", 0.6, 0.1, 1.0);
    /** 蹲行时切换为蹲姿（纯视觉；碰撞箱不变）。 */
    public static final ModConfigSpec.BooleanValue SNEAK_CROUCH = BUILDER
            .comment("蹲行时切换为蹲姿（纯视觉；碰撞箱不变）。")
            .define("sneakCrouch", true);

    // ===== 遮蔽 =====
    /** 寻找掩体：血量低于阈值时，躲到挡住敌人视线的位置。 */
    public static final ModConfigSpec.BooleanValue COVER = BUILDER
            .comment("寻找掩体：血量低于阈值时，躲到挡住敌人视线的位置。")
            .define("seekCover", true);
    /**
     * This is a fraction, not hit points. With the default 0.5 and a maximum health of 20, cover
     * applies once health drops below 10.
     */
    public static final ModConfigSpec.DoubleValue COVER_HEALTH = BUILDER
            .comment("血量低于此比例（0~1）时躲掩体。")
            .defineInRange("coverHealthFraction", 0.5, 0.0, 1.0);
    public static final ModConfigSpec.DoubleValue COVER_SEARCH_RADIUS = BUILDER
            .comment("掩体候选搜索半径（格）。")
            .defineInRange("coverSearchRadius", 6.0, 2.0, 16.0);
    /**
     * The default of 60 ticks is three seconds at the standard 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue COVER_HOLD_TICKS = BUILDER
            .comment("躲掩体持续 tick 数（藏够了再出来打）。")
            .defineInRange("coverHoldTicks", 60, 10, 400);

    /**
     * The key is digThroughCover. The three strings passed to comment appear as three comment
     * lines above the key in the TOML file.
     */
    public static final ModConfigSpec.BooleanValue DIG_THROUGH_COVER = BUILDER
            .comment(
                    "挖穿掩体：被我们看见过的敌人躲进房子（关门 / 石块封路）后，士兵挖开挡路的方块追进去。",
                    "挖掘速度与玩家同款公式：看手里工具、方块硬度、效率附魔 / 急迫 / 挖掘疲劳。",
                    "★ 前置门禁：只有『曾进入过我军视线』的敌人才会触发；从头到尾没露过面的不挖。")
            .define("digThroughCover", true);
    public static final ModConfigSpec.IntValue SPOT_MEMORY_TICKS = BUILDER
            .comment("目击记忆时长（tick）：多久内被我们看见过，才算『曾目击』。默认 1200 = 60 秒。")
            .defineInRange("spotMemoryTicks", 1200, 20, 24000);

    /**
     * The range starts at 0 so that a setting of 0 can mean keeping the vanilla memory, as the
     * comment says. The default of 600 is 30 seconds at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue TARGET_MEMORY_TICKS = BUILDER
            .comment(
                    "目标记忆时长（tick）：士兵丢失视线后还『记得』敌人多久（实际生效约等于此值）。",
                    "★ 原版 unseenMemoryTicks 只有 60，而 TargetGoal 判定走 reducedTickDelay（折半）",
                    "  ⇒ 实际只忍 30 tick ≈ 1.5 秒：敌人一躲进掩体，原版立刻把目标清掉，",
                    "  而徒手挖一块石头要 7.5 秒 ⇒ 挖穿掩体永远挖不完（用户实机『挖着挖着就停了』）。",
                    "默认 600（≈30 秒），够徒手挖穿一层石墙；0 = 保持原版行为。",
                    "⚠ 只对新建的士兵生效（目标 Goal 在实体构造时创建）。")
            .defineInRange("targetMemoryTicks", 600, 0, 24000);
    /** 埋伏加成窗口：挖穿后首击吃偷袭倍率的 tick 窗口。 */
    public static final ModConfigSpec.IntValue AMBUSH_WINDOW_TICKS = BUILDER
            .comment("挖穿后『首击加成』的有效窗口（tick）：破开掩体后多久内命中的第一下吃偷袭倍率。")
            .defineInRange("ambushWindowTicks", 100, 10, 1200);
    /**
     * Ranges from 2 to 128 blocks, and the default matches the default squad radius.
     */
    public static final ModConfigSpec.DoubleValue DIG_MAX_DISTANCE = BUILDER
            .comment("最远追挖距离（格）：目标躲得比这还远就不追了（免得跨半张地图拆房子）。")
            .defineInRange("digMaxDistance", 24.0, 2.0, 128.0);
    /**
     * The 1 to 8 block range caps how far away a block can be dug without first walking closer.
     */
    public static final ModConfigSpec.DoubleValue DIG_REACH = BUILDER
            .comment("挖掘触及距离（格）：约等于玩家手臂长度 4.5。够不到就先走过去。")
            .defineInRange("digReach", 4.5, 1.0, 8.0);
    public static final ModConfigSpec.BooleanValue DIG_AUTO_EQUIP_TOOL = BUILDER
            .comment("自动换工具：开挖前从背包挑挖掘最快的（镐/斧/锹…）换到主手，挖完自动换回枪。")
            .define("digAutoEquipTool", true);
    public static final ModConfigSpec.BooleanValue DIG_TOOL_DAMAGE = BUILDER
            .comment("挖掘消耗工具耐久（和玩家一样，坏到 0 就报废）。")
            .define("digToolDamage", true);
    public static final ModConfigSpec.BooleanValue DIG_DROPS = BUILDER
            .comment("挖掉的方块掉落物品（和玩家一样）；false = 只开路不吐东西（防满地建筑垃圾）。")
            .define("digDrops", true);

    /**
     * With the defaults, health falling from full crosses the 0.5 cover threshold before this 0.28
     * threshold.
     */
    public static final ModConfigSpec.DoubleValue RETREAT_HEALTH = BUILDER
            .comment("血量低于此比例（0~1）时转为后撤拉开；0 = 不撤退。")
            .defineInRange("retreatHealthFraction", 0.28, 0.0, 1.0);

    /**
     * Built once from every entry defined above. This is the object that register passes to the
     * mod container.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Each initializer repeats its entry's define default and its fallback in reload. A default
     * change therefore has to be made in all three places, or the values read before and after
     * reload will disagree.
     */
    public static boolean enabled = true;
    public static int debugLevel = 1;
    public static int decisionInterval = 10;
    public static boolean retaliate = true;
    public static double alertRadius = 16.0;
    public static boolean separation = true;
    public static double separationRadius = 2.5;
    public static double separationStrength = 2.0;
    public static boolean flank = true;
    public static int flankMinSquad = 2;
    public static boolean fireWhileFlanking = true;
    public static boolean focusFire = true;
    public static double focusFireRadius = 32.0;
    public static boolean avoidFriendlyFire = true;
    public static double friendlyFireClearance = 0.6;
    public static boolean sneak = true;
    public static double sneakDamageMultiplier = 2.0;
    public static double backstabMultiplier = 1.5;
    public static double sneakSpeedFactor = 0.6;
    public static boolean sneakCrouch = true;
    public static boolean seekCover = true;
    public static double coverHealthFraction = 0.5;
    public static double coverSearchRadius = 6.0;
    public static int coverHoldTicks = 60;
    public static boolean digThroughCover = true;
    public static int spotMemoryTicks = 1200;
    public static int targetMemoryTicks = 600;
    public static int ambushWindowTicks = 100;
    public static double digMaxDistance = 24.0;
    public static double digReach = 4.5;
    public static boolean digAutoEquipTool = true;
    public static boolean digToolDamage = true;
    public static boolean digDrops = true;
    public static double retreatHealth = 0.28;

    /**
     * A private constructor means the class is only a holder for statics and is never
     * instantiated.
     */
    private CombatAiConfig() {}

    public static void register(ModContainer container) {
        // A COMMON config loads on both client and server. The path includes a folder name, so the
        // file lands in a myorderliness subfolder of the config directory.
        container.registerConfig(ModConfig.Type.COMMON, SPEC, "myorderliness/combat_ai.toml");
        // Fills the mirrors right after registration. Any entry whose value cannot be read yet
        // throws inside its helper, and that field gets the literal default.
        reload();
        // Logs the cached fields after reload, so the message shows what game code reading the
        // mirrors will see, even when those are only fallbacks.
        Modutils.LOGGER.info("[combat] registered combat_ai.toml (enabled=" + enabled + ", debugLevel=" + debugLevel + ")");
    }

    /**
     * Copies each entry into its mirror, starting with the two squad fields. Calling it again
     * overwrites every field. Range checks are left to the spec, and nothing here cross-checks
     * related values such as the cover and retreat fractions.
     */
    public static void reload() {
        squadCoordination = bool(SQUAD_COORDINATION, true);
        squadRadius = dbl(SQUAD_RADIUS, 24.0);
        enabled = bool(ENABLED, true);
        debugLevel = intv(DEBUG_LEVEL, 1);
        decisionInterval = intv(DECISION_INTERVAL, 10);
        retaliate = bool(RETALIATE, true);
        alertRadius = dbl(ALERT_RADIUS, 16.0);
        separation = bool(SEPARATION, true);
        separationRadius = dbl(SEPARATION_RADIUS, 2.5);
        separationStrength = dbl(SEPARATION_STRENGTH, 2.0);
        flank = bool(FLANK, true);
        flankMinSquad = intv(FLANK_MIN_SQUAD, 2);
        fireWhileFlanking = bool(FIRE_WHILE_FLANKING, true);
        focusFire = bool(FOCUS_FIRE, true);
        focusFireRadius = dbl(FOCUS_FIRE_RADIUS, 32.0);
        avoidFriendlyFire = bool(AVOID_FRIENDLY_FIRE, true);
        friendlyFireClearance = dbl(FRIENDLY_FIRE_CLEARANCE, 0.6);
        sneak = bool(SNEAK, true);
        sneakDamageMultiplier = dbl(SNEAK_DAMAGE_MULTIPLIER, 2.0);
        backstabMultiplier = dbl(BACKSTAB_MULTIPLIER, 1.5);
        sneakSpeedFactor = dbl(SNEAK_SPEED_FACTOR, 0.6);
        sneakCrouch = bool(SNEAK_CROUCH, true);
        seekCover = bool(COVER, true);
        coverHealthFraction = dbl(COVER_HEALTH, 0.5);
        coverSearchRadius = dbl(COVER_SEARCH_RADIUS, 6.0);
        coverHoldTicks = intv(COVER_HOLD_TICKS, 60);
        digThroughCover = bool(DIG_THROUGH_COVER, true);
        spotMemoryTicks = intv(SPOT_MEMORY_TICKS, 1200);
        targetMemoryTicks = intv(TARGET_MEMORY_TICKS, 600);
        ambushWindowTicks = intv(AMBUSH_WINDOW_TICKS, 100);
        digMaxDistance = dbl(DIG_MAX_DISTANCE, 24.0);
        digReach = dbl(DIG_REACH, 4.5);
        digAutoEquipTool = bool(DIG_AUTO_EQUIP_TOOL, true);
        digToolDamage = bool(DIG_TOOL_DAMAGE, true);
        digDrops = bool(DIG_DROPS, true);
        retreatHealth = dbl(RETREAT_HEALTH, 0.28);
    }

    /**
     * Catches any Throwable from get, errors included, and returns the caller's default instead of
     * propagating it. An unreadable config therefore quietly yields defaults rather than failing.
     */
    private static boolean bool(ModConfigSpec.BooleanValue v, boolean def) {
        try { return v.get(); } catch (Throwable t) { return def; }
    }

    /**
     * Same fallback pattern for integer entries, with the boxed Integer from get unboxed on
     * return.
     */
    private static int intv(ModConfigSpec.IntValue v, int def) {
        try { return v.get(); } catch (Throwable t) { return def; }
    }

    /**
     * Same fallback pattern for decimal entries, returning the given default on any throwable.
     */
    private static double dbl(ModConfigSpec.DoubleValue v, double def) {
        try { return v.get(); } catch (Throwable t) { return def; }
    }
}
