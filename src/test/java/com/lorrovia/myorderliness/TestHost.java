package com.lorrovia.myorderliness;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Boots the mod in the stand-in host as the game does: loader, then a server in a world folder. */
public final class TestHost {
    private TestHost() {
    }

    public static MinecraftServer boot(Path gameDir, Dist dist) {
        ModLoader.load(gameDir, dist);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.start();
        return server;
    }

    /** Makes the in-process client play as this player, so menus, screens and payloads reach it. */
    public static LocalPlayer connect(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(player.level().dimension());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        return mc.player;
    }

    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
