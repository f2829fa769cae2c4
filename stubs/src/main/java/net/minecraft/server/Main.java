// Stand-in for Minecraft 1.21.1's dedicated server start (net.minecraft.server.Main): the example run. It does the
// host's part only: loads the mod (its mixins applied by the agent), starts a server in a world folder, ticks it
// and prints what loaded.
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class Main {
    private Main() {
    }

    /**
     * Takes the game folder as its only argument, defaulting to run, prints the mod's registry
     * entries, ticks 20 times and stops; the game's server start instead reads its options and
     * runs until it is stopped.
     */
    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        ModLoader.load(gameDir, Dist.DEDICATED_SERVER);
        String modId = ModLoader.container().getModId();
        System.out.println("Loaded mod " + modId + " (" + ModLoader.mod().getClass().getName() + ")");
        for (Registry<?> registry : java.util.List.<Registry<?>>of(NeoForgeRegistries.FLUID_TYPES, BuiltInRegistries.FLUID,
                BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.MENU, BuiltInRegistries.RECIPE_SERIALIZER, BuiltInRegistries.POINT_OF_INTEREST_TYPE,
                BuiltInRegistries.VILLAGER_PROFESSION, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            var ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).map(Object::toString).toList();
            System.out.println(registry.key().location() + " (" + ids.size() + "): " + String.join(", ", ids));
        }
        System.out.println("payloads: " + NetworkRegistry.payloads().size());
        System.out.println("mixins applied: " + net.neoforged.fml.loading.mixin.MixinAgent.applied());
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.start();
        System.out.println("commands: " + server.getCommands().getDispatcher().getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
        for (int i = 0; i < 20; i++) server.tick();
        System.out.println("server ticked " + server.getTickCount() + " times; stopping");
        server.stop();
    }
}
