// Stand-in for NeoForge 21.1's client start-up: posts the client set-up events on the mod bus and keeps what
// they register (layers, renderers, menu screens, key mappings, shaders, reload listeners, extra models).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class ClientSetup {
    public static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();
    public static final Map<EntityType<?>, EntityRendererProvider<?>> RENDERERS = new LinkedHashMap<>();
    public static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> SCREENS = new LinkedHashMap<>();
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> SHADERS = new ArrayList<>();
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    public static final Set<ModelResourceLocation> MODELS = new LinkedHashSet<>();
    public static final Map<net.neoforged.neoforge.fluids.FluidType, net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions> FLUIDS = new LinkedHashMap<>();

    private ClientSetup() {
    }

    /**
     * The first resource reload: the language (en_us from every namespace's lang file), the models and the block atlas (with
     * the fluids' sprites), the entity renderers from their providers and baked layers, then each reload listener the client
     * registered, run to its end.
     */
    static void reload(net.minecraft.client.Minecraft mc) {
        // Only en_us is read, whatever language is selected, unlike Minecraft, which loads en_us
        // and then lays the chosen language over it.
        Map<String, String> language = new java.util.HashMap<>();
        mc.getResourceManager().listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values().forEach(resource -> {
            try (java.io.Reader in = resource.openAsReader()) {
                com.google.gson.JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        net.minecraft.client.resources.language.I18n.setLanguage(language);
        List<net.minecraft.resources.ResourceLocation> fluidSprites = new ArrayList<>();
        FLUIDS.values().forEach(fluid -> fluidSprites.addAll(List.of(fluid.getStillTexture(), fluid.getFlowingTexture())));
        mc.getModelManager().reload(mc.getResourceManager(), ModLoader.container().getModId(), MODELS, fluidSprites);
        mc.getTextureManager().register(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, mc.getModelManager().getBlockAtlas());
        mc.getEntityRenderDispatcher().reload(RENDERERS, LAYERS);
        // The barrier completes at once and both executors run tasks on the calling thread, so
        // each listener prepares and applies before the next one starts; in Minecraft the barrier
        // holds every listener until all have prepared, and preparation runs on background
        // threads.
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> java.util.concurrent.CompletableFuture<T> wait(T value) {
                return java.util.concurrent.CompletableFuture.completedFuture(value);
            }
        };
        net.minecraft.util.profiling.ProfilerFiller profiler = new net.minecraft.util.profiling.ProfilerFiller() {
        };
        for (PreparableReloadListener listener : RELOAD_LISTENERS)
            listener.reload(barrier, mc.getResourceManager(), profiler, profiler, Runnable::run, Runnable::run).join();
    }

    static void run(IEventBus modBus) {
        // GeckoLib is loaded beside the mod: its client hook joins the mod bus.
        modBus.addListener(net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.class,
                software.bernie.geckolib.GeckoLibClient::registerItemExtensions);
        modBus.post(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent(FLUIDS,
                net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.REGISTERED));
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(LAYERS));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(RENDERERS));
        modBus.post(new RegisterMenuScreensEvent(SCREENS));
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
        modBus.post(new ModelEvent.RegisterAdditional(MODELS));
        modBus.post(new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        modBus.post(new RegisterShadersEvent(net.minecraft.client.Minecraft.getInstance().getResourceManager(), SHADERS));
        // The shaders have loaded: each goes to its owner's callback.
        SHADERS.forEach(entry -> entry.getValue().accept(entry.getKey()));
    }
}
