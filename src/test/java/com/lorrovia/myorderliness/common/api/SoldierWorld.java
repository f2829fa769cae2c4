/*
 * Provides the shared test world for the soldier tests. boot starts a server through TestHost and
 * lays a square stone floor at y=63. join and spawn place players and mobs on that floor at
 * standing height 64, and tick advances the server a set number of ticks. english renders a chat
 * component as the text an en_us reader sees, loading the lang file once into a static map that
 * every later call shares. heard searches a player's received messages with it. Call boot first,
 * because join, spawn and tick all act on the server or level it returns.
 */
package com.lorrovia.myorderliness.common.api;

import com.google.gson.Gson;
import com.lorrovia.myorderliness.TestHost;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A booted server with a stone floor at y=63 (standing height 64), players who have picked a team screen already, and test mobs. */
public final class SoldierWorld {
    /**
     * Entity types built in place with a 0.6 by 1.95 box; VILLAGER is in the misc mob category,
     * and RAIDER, built under the id string "zombie", is in the monster category.
     */
    public static final EntityType<Villager> VILLAGER = EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).build("villager");
    public static final EntityType<Raider> RAIDER = EntityType.Builder.<Raider>of(Raider::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("zombie");
    /**
     * Key-to-text map for en_us; it is null until the first english call loads it, and every later
     * call in the JVM reuses it.
     */
    private static Map<String, String> lang;

    /** A plain hostile mob. */
    public static class Raider extends Monster {
        public Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
    }

    private SoldierWorld() {}

    /**
     * Boots as a dedicated server; use the three-argument form to boot another side.
     */
    public static MinecraftServer boot(Path dir, int radius) { return boot(dir, radius, Dist.DEDICATED_SERVER); }

    public static MinecraftServer boot(Path dir, int radius, Dist dist) {
        MinecraftServer server = TestHost.boot(dir, dist);
        ServerLevel level = server.overworld();
        // Lays a (2*radius+1)-square stone floor centred on the origin at y=63, so entities stand
        // at y=64; radius 32 gives 65 by 65 blocks, from -32 to 32 on each axis.
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        return server;
    }

    /** A player who finished onboarding earlier logs in and stands at (x, 64, z). */
    public static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        // The UUID is derived from the name's bytes, so the same name always gives the same player
        // identity.
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        // The team-selected flag is stored in the persisted data before placeNewPlayer, so login
        // handling already finds the player past onboarding.
        CompoundTag persisted = new CompoundTag();
        persisted.putBoolean("myorderliness_team_selected", true);
        player.getPersistentData().put("PlayerPersisted", persisted);
        server.getPlayerList().placeNewPlayer(player);
        // Moved after placement, so the position chosen at login is replaced by (x, 64, z).
        player.moveTo(x, 64, z);
        return player;
    }

    public static <T extends net.minecraft.world.entity.Entity> T spawn(ServerLevel level, EntityType<T> type, double x, double z) {
        // create gives an entity that is not yet in the world; its position is set first, so
        // addFreshEntity adds it already standing at (x, 64, z).
        T entity = type.create(level);
        entity.moveTo(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }

    public static void tick(MinecraftServer server, int ticks) {
        // Runs whole server ticks one after another; a count of zero or less does nothing.
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** The text a player reading en_us sees; every translation key must be in the lang file. */
    public static String english(Component component) {
        // Loads the lang file on first use; a read failure becomes an IllegalStateException, so
        // callers need not handle IOException.
        if (lang == null) {
            try (var in = SoldierWorld.class.getResourceAsStream("/assets/myorderliness/lang/en_us.json")) {
                lang = new Gson().<Map<String, String>>fromJson(new InputStreamReader(in), Map.class);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StringBuilder out = new StringBuilder();
        // Translatable text resolves through the lang map. The key must be present or the test
        // fails, component arguments are rendered recursively and other arguments pass through
        // unchanged, then String.format fills the placeholders. For example, a key mapped to "%s
        // joined" with the literal argument "Squad A" gives "Squad A joined".
        if (component.getContents() instanceof TranslatableContents t) {
            assertTrue(lang.containsKey(t.getKey()), t.getKey());
            Object[] args = t.getArgs();
            Object[] texts = new Object[args.length];
            for (int i = 0; i < args.length; i++) texts[i] = args[i] instanceof Component c ? english(c) : args[i];
            out.append(String.format(lang.get(t.getKey()), texts));
        } else out.append(component.getContents().getString());
        // Siblings are appended in order after the component's own text, each rendered the same
        // way.
        for (Component sibling : component.getSiblings()) out.append(english(sibling));
        return out.toString();
    }

    public static boolean heard(ServerPlayer player, String text) {
        // True when any received message, rendered to English, contains text as a substring;
        // anyMatch stops at the first match, so an unknown key fails the test only if its message
        // is rendered before a match is found.
        return player.getReceivedMessages().stream().anyMatch(m -> english(m).contains(text));
    }
}
