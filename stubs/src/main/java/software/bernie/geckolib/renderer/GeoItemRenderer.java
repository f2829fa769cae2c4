// Stand-in for GeckoLib (software.bernie.geckolib): only the members the mod calls, written from its calls.
package software.bernie.geckolib.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.io.Reader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) { this.model = model; }

    /** The item's geometry (its .geo.json bones and cubes, in pixels) drawn with its texture; a missing file fails. */
    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        T animatable = (T) stack.getItem();
        ResourceLocation geo = model.getModelResource(animatable);
        JsonObject root;
        try (Reader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(geo).openAsReader()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to find model " + geo, e);
        }
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(model.getTextureResource(animatable)));
        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        // Only each cube's origin and size are read here, so bone pivots, rotations, UV mapping
        // and animations are ignored, unlike GeckoLib, which draws the baked model with its bone
        // transforms and current animation state.
        for (JsonElement geometry : root.getAsJsonArray("minecraft:geometry"))
            for (JsonElement bone : geometry.getAsJsonObject().getAsJsonArray("bones")) {
                if (!bone.getAsJsonObject().has("cubes")) continue;
                for (JsonElement cube : bone.getAsJsonObject().getAsJsonArray("cubes")) {
                    var origin = cube.getAsJsonObject().getAsJsonArray("origin");
                    var size = cube.getAsJsonObject().getAsJsonArray("size");
                    float x = origin.get(0).getAsFloat(), y = origin.get(1).getAsFloat(), z = origin.get(2).getAsFloat();
                    new ModelPart.Cube(x, y, z, x + size.get(0).getAsFloat(), y + size.get(1).getAsFloat(), z + size.get(2).getAsFloat())
                            .compile(pose.last(), buffer, light, overlay);
                }
            }
        pose.popPose();
    }
}
