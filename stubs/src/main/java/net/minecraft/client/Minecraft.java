// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    /** What the crosshair points at. */
    public net.minecraft.world.phys.HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    private final Window window = new Window(854, 480, 2);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager =
            new net.minecraft.client.renderer.texture.TextureManager(location -> getResourceManager().getResource(location));
    private ResourceManager resourceManager = new ClasspathResources();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private Overlay overlay;
    private boolean paused;
    private boolean windowActive = true;

    /**
     * Created lazily by getInstance here; the real client sets the instance in its constructor at
     * startup.
     */
    private Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen next) {
        // A null screen stays null even with no level, and no key mappings are released; the real
        // setScreen opens the title screen in that case and releases all keys when a screen opens.
        if (screen != null && screen != next) screen.removed();
        screen = next;
        // A screen frees the cursor; with none, the mouse is grabbed for the game again.
        if (next == null) mouseHandler.grabMouse();
        else {
            mouseHandler.releaseMouse();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: ClientTickEvent before and after, the open screen and the client level's entities ticked between. */
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) level.tickEntities();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }

    /** One frame: a client tick when one is due, the mouse's turn, then the frame events around the game renderer (partial tick 0 after a tick, else 0.5). */
    public void runTick(boolean tick) {
        if (tick) tick();
        mouseHandler.turnPlayer();
        // The partial tick is fixed here, 0 after a tick and 0.5 otherwise; the real client
        // derives it from elapsed time.
        float partial = tick ? 0.0F : 0.5F;
        DeltaTracker delta = runsNormally -> partial;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(delta));
        gameRenderer.render(delta, true);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(delta));
    }

    /**
     * A right-click (the use key), in the game's order for each hand: the use on the block under the crosshair (block, then
     * item on block); when that consumed nothing (and did not fail), the held item's use in the air.
     */
    public void startUseItem() {
        // Entity hits are skipped, and no use delay is set, unlike the real client.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            if (hitResult instanceof net.minecraft.world.phys.BlockHitResult block && block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                net.minecraft.world.InteractionResult result = gameMode.useItemOn(player, hand, block);
                if (result.consumesAction() || result == net.minecraft.world.InteractionResult.FAIL) return;
            }
            if (!player.getItemInHand(hand).isEmpty() && gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    public void execute(Runnable task) {
        // Runs the task at once on the caller's thread; the real client queues it when called from
        // another thread.
        task.run();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Entity getCameraEntity() {
        // Falls back to the player while none is set; the real getter returns the field as stored.
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    private static final class ClasspathResources implements ResourceManager {
        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            String path = "/assets/" + location.getNamespace() + "/" + location.getPath();
            URL url = Minecraft.class.getResource(path);
            return url == null ? Optional.empty() : Optional.of(new Resource(location.getNamespace(), url::openStream));
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            // Every assets/<namespace>/<path> folder on the classpath (folders or jars), walked for its files.
            Map<ResourceLocation, Resource> found = new java.util.TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
            try {
                for (URL root : java.util.Collections.list(Minecraft.class.getClassLoader().getResources("assets"))) {
                    java.net.URI uri = root.toURI();
                    java.nio.file.FileSystem jar = uri.getScheme().equals("jar") ? java.nio.file.FileSystems.newFileSystem(uri, Map.of()) : null;
                    try (jar) {
                        java.nio.file.Path assets = jar != null ? jar.getPath("/assets") : java.nio.file.Path.of(uri);
                        try (var namespaces = java.nio.file.Files.list(assets)) {
                            for (java.nio.file.Path folder : namespaces.toList()) {
                                java.nio.file.Path base = folder.resolve(path);
                                if (!java.nio.file.Files.isDirectory(base)) continue;
                                try (var files = java.nio.file.Files.walk(base)) {
                                    for (java.nio.file.Path file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(folder.getFileName().toString().replace("/", ""),
                                                folder.relativize(file).toString().replace('\\', '/'));
                                        // The first classpath root that holds an id keeps it; the
                                        // real manager lets a higher resource pack override a
                                        // lower one.
                                        if (filter.test(id)) found.putIfAbsent(id, getResource(id).orElseThrow());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (java.io.IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("listing " + path, e);
            }
            return found;
        }
    }
}
