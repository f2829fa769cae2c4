/*
 * Declares the server settings for the nuclear bombs and builds them into a single spec inside a
 * static block. Each field is a handle whose value comes from the loaded config file.
 * register(container) binds the spec to its own file under the server config type. The keys in the
 * file are the strings passed to define, not the field names. Renaming a field keeps saved configs
 * working, but changing a key string leaves the old entry orphaned.
 */
package com.lorrovia.myorderliness.nuclear;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NuclearConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue HydrogenAftermathTicks;
    public static final ModConfigSpec.IntValue HydrogenAftermathExtraRadius;
    public static final ModConfigSpec.DoubleValue HydrogenMeltFraction;
    public static final ModConfigSpec.IntValue AtomicBombExplosionRadiusCoefficient;
    public static final ModConfigSpec.IntValue AtomicBombExplosionDamageCoefficient;
    public static final ModConfigSpec.IntValue AtomBomHeight;
    public static final ModConfigSpec.DoubleValue AtomRay;
    public static final ModConfigSpec.DoubleValue AtomicStrength;
    public static final ModConfigSpec.DoubleValue AtomicResistanceScale;
    public static final ModConfigSpec.DoubleValue AtomicAirLoss;
    public static final ModConfigSpec.DoubleValue AtomicLiquidScale;
    public static final ModConfigSpec.DoubleValue AtomicRayDensity;
    public static final ModConfigSpec.DoubleValue AtomicStrengthVariation;
    public static final ModConfigSpec.BooleanValue AtomicHbmMaterials;
    public static final ModConfigSpec.DoubleValue AtomicObsidianScale;
    public static final ModConfigSpec.BooleanValue AtomicTerrainDamage;
    public static final ModConfigSpec.DoubleValue AtomicDamageRange;
    public static final ModConfigSpec.DoubleValue AtomicDamageFalloff;
    public static final ModConfigSpec.DoubleValue AtomicKnockback;
    public static final ModConfigSpec.DoubleValue AtomicEntityFireSeconds;
    public static final ModConfigSpec.BooleanValue AtomicCoverAttenuation;
    public static final ModConfigSpec.DoubleValue AtomicThermalRange;
    public static final ModConfigSpec.DoubleValue AtomicFireChance;
    public static final ModConfigSpec.DoubleValue AtomicScorchChance;
    public static final ModConfigSpec.DoubleValue AtomicMagmaChance;
    public static final ModConfigSpec.BooleanValue AtomicFireEnabled;
    public static final ModConfigSpec.BooleanValue AtomicScorchEnabled;
    public static final ModConfigSpec.DoubleValue AtomicBudgetMillis;
    public static final ModConfigSpec.IntValue AtomicInspectionBudget;
    public static final ModConfigSpec.IntValue AtomicModificationBudget;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // The default is one full game day. Zero makes the ash sky permanent, and radiation fades
        // separately from this timer.
        HydrogenAftermathTicks = builder
                .comment("爆后灰烬天空持续的游戏tick数；24000为一个游戏日，0永久持续。辐射单独按Mek衰减率消退。")
                .defineInRange("aftermathTicks", 24000, 0, Integer.MAX_VALUE);
        // This is added to the hydrogen blast radius, so a 200-block destruction radius gives a
        // 300-block ash sky by default.
        HydrogenAftermathExtraRadius = builder
                .comment("灰烬天空范围：氢弹毁灭半径加上此格数。")
                .defineInRange("aftermathExtraRadius", 100, 0, 1024);
        // The value is a fraction of the destruction radius. At 0.25, a 200-block radius melts
        // natural stone within 50 blocks of the centre, and the 0.75 cap keeps the molten zone
        // well short of the full radius.
        HydrogenMeltFraction = builder
                .comment("爆心熔融区半径占毁灭半径的比例；仅熔化已炸开坑底的天然石头，0关闭。")
                .defineInRange("meltCoreFraction", 0.25D, 0.0D, 0.75D);
        AtomicBombExplosionRadiusCoefficient = builder.comment("原子弹爆炸半径").defineInRange("atomicRadius", 100, 10, 512);
        AtomicBombExplosionDamageCoefficient = builder.comment("原子弹爆炸伤害").defineInRange("atomicDamage", 888, 0, Integer.MAX_VALUE);
        AtomBomHeight = builder.comment("原子弹爆炸高度").defineInRange("atomHeight", 80, 10, Integer.MAX_VALUE);
        AtomRay = builder.comment("辐射强度").defineInRange("atomRadiation", 800.0, 0.0, Double.MAX_VALUE);
        // Ray energy controls penetration only and is separate from radius and entity damage. The
        // small lower bound keeps it positive.
        AtomicStrength = builder
                .comment("射线初始能量，决定穿透能力；与半径、实体伤害独立。默认10000，越大越能穿透厚岩层。")
                .defineInRange("strength", 10000.0, 0.01, 1.0E9);
        AtomicResistanceScale = builder.comment("所有方块爆炸抗性的倍率，越大越难炸穿。").defineInRange("resistanceScale", 1.0, 0.001, 1000.0);
        // With zero for both air loss and liquid scale, rays cross open air and liquids at no
        // cost. A waterlogged block still charges its own resistance.
        AtomicAirLoss = builder
                .comment("每格空气的额外能量衰减；0符合HBM空气不消耗抗性能量的规则。")
                .defineInRange("airLoss", 0.0, 0.0, 1000.0);
        AtomicLiquidScale = builder
                .comment("液体抗性倍率；0符合HBM液体不消耗抗性能量的规则。水含方块仍保留方块自身抗性。")
                .defineInRange("liquidScale", 0.0, 0.0, 1000.0);
        // The ray count grows with the square of the radius. At the default radius of 100 and a
        // density of 2.5, PI * 10000 * 2.5 comes to about 78,540 rays.
        AtomicRayDensity = builder
                .comment("射线数量=PI*半径平方*此系数。2.5接近HBM采样密度；降低可减少计算，但边缘更稀疏。")
                .defineInRange("rayDensity", 2.5D, 0.25D, 8.0D);
        // This is a share of the ray energy: 0.08 of the default strength of 10000 is 800. Zero
        // turns the randomness off.
        AtomicStrengthVariation = builder
                .comment("射线能量随机浮动比例，用于不规则爆炸边缘；0关闭浮动。")
                .defineInRange("variation", 0.08D, 0.0D, 0.5D);
        AtomicHbmMaterials = builder.comment("启用HBM材料修正：砂岩按石头计算，黑曜石按石头抗性乘以下面的系数计算。").define("hbmMaterials", true);
        // This is read only when hbmMaterials is on. Obsidian then counts as stone resistance
        // times 3 by default.
        AtomicObsidianScale = builder.comment("启用HBM材料修正时，黑曜石相对石头的抗性倍率。")
                .defineInRange("obsidianScale", 3.0D, 1.0D, 1000.0D);
        AtomicTerrainDamage = builder.comment("允许射线破坏方块。地表焦化和起火由单独开关控制。").define("terrainDamage", true);
        // Entity damage reaches this multiple of the terrain radius. For example, 2.0 with a
        // radius of 100 reaches 200 blocks.
        AtomicDamageRange = builder.comment("实体伤害范围相对于地形半径的倍率。").defineInRange("damageRange", 1.0D, 0.1D, 4.0D);
        AtomicDamageFalloff = builder.comment("距离伤害衰减指数；1为线性，越大边缘伤害越低。")
                .defineInRange("damageFalloff", 1.0D, 0.1D, 8.0D);
        AtomicKnockback = builder.comment("爆心附近最大水平冲击速度，越远/遮挡越强则越弱；0关闭。")
                .defineInRange("knockback", 3.0D, 0.0D, 100.0D);
        AtomicEntityFireSeconds = builder.comment("实体最长着火秒数；0关闭实体点燃。").defineInRange("entityFireSeconds", 8.0D, 0.0D, 120.0D);
        AtomicCoverAttenuation = builder.comment("实体伤害和击退按同一射线抗性规则计算遮挡；基岩及厚墙可阻挡。").define("coverAttenuation", true);
        // At 1.18, heat reaches 118 blocks for a 100-block radius. The lower bound of 1.0 keeps
        // the heat zone at least as wide as the blast.
        AtomicThermalRange = builder.comment("地表热影响范围相对于半径的倍率，热量受现存障碍物遮挡。").defineInRange("thermalRange", 1.18D, 1.0D, 4.0D);
        AtomicFireChance = builder.comment("暴露地面起火概率，0关闭、1每处符合条件的地面起火。").defineInRange("fireChance", 0.12D, 0.0D, 1.0D);
        AtomicScorchChance = builder.comment("暴露天然地面焦化概率；不会把机器或黑曜石防护墙替换成焦土。").defineInRange("scorchChance", 1.0D, 0.0D, 1.0D);
        // This is the share of scorched ground that becomes magma. The two switches below turn
        // fire and scorching off no matter what the chances are.
        AtomicMagmaChance = builder.comment("焦土中生成岩浆块的比例。").defineInRange("magmaChance", 0.1D, 0.0D, 1.0D);
        AtomicFireEnabled = builder.comment("允许在地面生成火焰。").define("fireEnabled", true);
        AtomicScorchEnabled = builder.comment("允许将暴露的天然土石地面变成焦土。").define("scorchEnabled", true);
        // All three budgets apply per dimension per tick and are shared by every active blast. The
        // 6 ms default is a soft cap, so a single step can still run over it.
        AtomicBudgetMillis = builder.comment("每维度所有核爆共享的每tick软时间预算（毫秒）。区块生成等单步可能超过预算。").defineInRange("timeBudgetMillis", 6.0D, 0.5D, 25.0D);
        AtomicInspectionBudget = builder.comment("每维度每tick最多处理的射线/地表检查步数。").defineInRange("inspectionBudget", 48000, 256, 1000000);
        AtomicModificationBudget = builder.comment("每维度每tick方块修改数上限。多次爆炸共享预算。").defineInRange("modificationBudget", 2048, 16, 65536);
        // Every define call must come before build(), because entries added afterwards would not
        // be part of SPEC.
        SPEC = builder.build();
    }

    public static void register(ModContainer container) {
        // The relative name puts the file in a myorderliness subfolder of the server config
        // location.
        container.registerConfig(ModConfig.Type.SERVER, SPEC, "myorderliness/nuclear-bombs.toml");
    }

    private NuclearConfig() {}
}
