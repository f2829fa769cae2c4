// Stand-in for Minecraft 1.21.1 (net.minecraft): a plain server with an overworld in a world folder; start, tick and
// stop post NeoForge's server, level, entity and player events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Path worldDir;
    private RegistryAccess registryAccess;
    private int tickCount;
    private boolean pvp = true;

    public MinecraftServer() { this(Path.of("world")); }

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        registryAccess = new RegistryAccess.ImmutableRegistryAccess(java.util.List.of(damageTypes()));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** The damage types the game names in DamageTypes, each with its path as message id. */
    private static net.minecraft.core.Registry<net.minecraft.world.damagesource.DamageType> damageTypes() {
        var registry = new net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType>(net.minecraft.core.registries.Registries.DAMAGE_TYPE);
        for (var field : net.minecraft.world.damagesource.DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked")
                var key = (ResourceKey<net.minecraft.world.damagesource.DamageType>) field.get(null);
                registry.register(key, new net.minecraft.world.damagesource.DamageType(key.location().getPath(), 0.1F));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : java.util.List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public Path getWorldPath() { return worldDir; }

    public Commands getCommands() { return commands; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    public boolean isPvpAllowed() { return pvp; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
