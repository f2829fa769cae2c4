// Stand-in for NeoForge 21.1's mod loader (FML): finds the @Mod class, constructs it, subscribes the
// @EventBusSubscriber classes and posts the registry, attribute, config, payload and client set-up events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static IEventBus modBus;
    private static ModContainer container;
    private static Object mod;
    private static Dist dist = Dist.DEDICATED_SERVER;
    private static final Map<String, List<String>> ANNOTATED = new HashMap<>();

    private ModLoader() {
    }

    public static IEventBus modBus() {
        return modBus;
    }

    public static ModContainer container() {
        return container;
    }

    public static Object mod() {
        return mod;
    }

    public static Dist dist() {
        return dist;
    }

    /** The mod's classes carrying an annotation (by descriptor), as the loader's scan found them. */
    public static List<String> annotated(String descriptor) {
        return ANNOTATED.getOrDefault(descriptor, List.of());
    }

    /** Loads the one mod on the classpath once per JVM; later calls keep the first load. */
    public static synchronized void load(Path gameDir, Dist dist) {
        if (mod != null) return;
        // Every mixin of the mod's configs must have been applied (the agent's transformer); else loading fails.
        net.neoforged.fml.loading.mixin.MixinAgent.verify();
        FMLPaths.loadAbsolutePaths(gameDir);
        ModLoader.dist = dist;
        try {
            URL toml = ModLoader.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
            Path root = rootOf(toml);
            String modId = modId(toml);
            List<String> mods = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            scan(root, mods, subscribers);
            // Exactly one @Mod class is accepted, unlike the real loader, which constructs a mod
            // for each entry in every mods.toml it finds.
            if (mods.size() != 1) throw new IllegalStateException("expected one @Mod class, found " + mods);
            modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            container = new ModContainer(modId);
            Class<?> modClass = Class.forName(mods.getFirst());
            // Only the (IEventBus, ModContainer) constructor is looked up, while NeoForge also
            // accepts mod constructors that take fewer of these parameters or a Dist.
            mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            // Superb Warfare is loaded beside the mod: its stand-in registers join the same bus.
            com.atsuishio.superbwarfare.init.ModBlocks.REGISTRY.register(modBus);
            com.atsuishio.superbwarfare.init.ModItems.GUNS.register(modBus);
            com.atsuishio.superbwarfare.init.ModItems.AMMO.register(modBus);
            com.atsuishio.superbwarfare.init.ModItems.ITEMS.register(modBus);
            com.atsuishio.superbwarfare.init.ModBlockEntities.REGISTRY.register(modBus);
            com.atsuishio.superbwarfare.init.ModEntities.REGISTRY.register(modBus);
            for (String name : subscribers) subscribe(Class.forName(name), dist);
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("mod loading failed", e);
        }
        postRegistries();
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        modBus.post(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        attributes.forEach(DefaultAttributes::put);
        loadConfigs(false);
        List<PayloadRegistrar> registrars = new ArrayList<>();
        modBus.post(new RegisterPayloadHandlersEvent(registrars));
        NetworkRegistry.register(registrars);
        if (dist == Dist.CLIENT) {
            ClientSetup.run(modBus);
            ClientSetup.reload(net.minecraft.client.Minecraft.getInstance());
        }
    }

    /** Reads every registered config from its TOML file (written with the defaults when missing). */
    public static void loadConfigs(boolean reloading) {
        for (ModConfig config : container.getConfigs()) {
            // Every config type, SERVER included, is read from the config folder, whereas NeoForge
            // keeps SERVER configs in each world's serverconfig folder and loads them when a world
            // starts.
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            try (CommentedFileConfig toml = CommentedFileConfig.builder(file).sync().build()) {
                toml.load();
                boolean changed = false;
                for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                    Object raw = toml.get(value.getPath());
                    if (raw instanceof Integer i && value.getDefault() instanceof Double) raw = i.doubleValue();
                    if (raw == null || !value.test(raw)) {
                        raw = value.getDefault();
                        toml.set(value.getPath(), raw);
                        changed = true;
                    }
                    set(value, raw);
                }
                if (changed) toml.save();
            }
            config.getSpec().setLoaded(true);
            modBus.post(reloading ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, Object raw) {
        value.set((T) raw);
    }

    /** Registers are filled in dependency order: fluids before blocks, blocks before items and so on. */
    private static void postRegistries() {
        // Only these eleven registries get a RegisterEvent, so listeners for any other registry
        // are never called, whereas NeoForge posts one for every registry.
        for (Registry<?> registry : List.<Registry<?>>of(NeoForgeRegistries.FLUID_TYPES, BuiltInRegistries.FLUID, BuiltInRegistries.BLOCK,
                BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.MENU,
                BuiltInRegistries.RECIPE_SERIALIZER, BuiltInRegistries.POINT_OF_INTEREST_TYPE, BuiltInRegistries.VILLAGER_PROFESSION,
                BuiltInRegistries.CREATIVE_MODE_TAB)) {
            ResourceKey<? extends Registry<?>> key = registry.key();
            modBus.post(new RegisterEvent(key, registry, (id, value) -> register(registry, id, value)));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registry<T> registry, net.minecraft.resources.ResourceLocation id, Object value) {
        Registry.register(registry, id, (T) value);
    }

    /**
     * Each static @SubscribeEvent method goes to the bus that the annotation names, the game bus
     * unless it says MOD; client-only classes are skipped on a dedicated server.
     */
    private static void subscribe(Class<?> type, Dist dist) {
        EventBusSubscriber info = type.getAnnotation(EventBusSubscriber.class);
        if (!List.of(info.value()).contains(dist)) return;
        IEventBus bus = info.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            method.setAccessible(true);
            @SuppressWarnings("unchecked")
            Class<Event> event = (Class<Event>) method.getParameterTypes()[0];
            Consumer<Event> listener = e -> {
                try {
                    method.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    // A listener's exception reaches the poster wrapped in an
                    // IllegalStateException, whereas the real bus rethrows the listener's own
                    // throwable.
                    throw new IllegalStateException("listener " + method + " failed", ex.getCause() != null ? ex.getCause() : ex);
                }
            };
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, listener);
        }
    }

    private static Path rootOf(URL toml) throws URISyntaxException, IOException {
        Path file = Path.of(toml.toURI());
        return file.getParent().getParent();
    }

    private static String modId(URL toml) throws IOException {
        try (var in = toml.openStream()) {
            CommentedConfig config = com.electronwill.nightconfig.toml.TomlFormat.instance().createParser().parse(in);
            List<CommentedConfig> mods = config.get("mods");
            return mods.getFirst().get("modId");
        }
    }

    /** Reads class annotations from the bytes, so no class is loaded just to be looked at. */
    private static void scan(Path root, List<String> mods, List<String> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                Map<String, Boolean> found = new HashMap<>();
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        found.put(descriptor, true);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                name = name.substring(0, name.length() - ".class".length());
                for (String descriptor : found.keySet()) ANNOTATED.computeIfAbsent(descriptor, k -> new ArrayList<>()).add(name);
                if (found.containsKey("Lnet/neoforged/fml/common/Mod;")) mods.add(name);
                if (found.containsKey("Lnet/neoforged/fml/common/EventBusSubscriber;")) subscribers.add(name);
            }
        }
    }
}
