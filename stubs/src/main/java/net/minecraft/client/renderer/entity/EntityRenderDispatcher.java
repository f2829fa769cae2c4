// Stand-in for Minecraft 1.21.1 (net.minecraft): only the members the mod calls, written from its calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    /** At a resource reload: the layers are baked and every registered provider makes its renderer. */
    public void reload(Map<EntityType<?>, EntityRendererProvider<?>> providers, Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        layers.forEach((location, definition) -> roots.put(location, definition.get()));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, new EntityModelSet(roots));
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** The renderer of the entity's type; types the stand-in's own content adds have none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Players are looked up by type like any entity, unlike Minecraft, which picks a player
        // renderer by skin model.
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        pose.pushPose();
        // Only the translation is applied; Minecraft also adds the renderer's offset and draws the
        // shadow, fire and debug hitboxes.
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
}
