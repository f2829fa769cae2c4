package com.lorrovia.myorderliness;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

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

    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
