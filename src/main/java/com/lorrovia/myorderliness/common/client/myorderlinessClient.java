/*
 * Client-only subscriber on the mod event bus. It registers the soldier model layer, entity
 * renderers, a resource-reload step that discovers soldier models, and a screen factory for each
 * menu type.
 */
package com.lorrovia.myorderliness.common.client;

import com.lorrovia.myorderliness.b2.B2PermitMenu;
import com.lorrovia.myorderliness.b2.B2PermitScreen;
import com.lorrovia.myorderliness.b2.B2Renderer;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ah6PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ju87PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.KirovPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Mi28PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.SodayoPermitMenu;
import com.lorrovia.myorderliness.common.client.menu.SoldierMenu;
import com.lorrovia.myorderliness.common.client.menu.TankPermitMenu;
import com.lorrovia.myorderliness.common.client.model.SoldierModel;
import com.lorrovia.myorderliness.common.client.renderer.entityrender.SoldierRenderer;
import com.lorrovia.myorderliness.common.client.screen.A10PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.Ac130hPermitScreen;
import com.lorrovia.myorderliness.common.client.screen.Ah6PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.Ju87PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.KirovPermitScreen;
import com.lorrovia.myorderliness.common.client.screen.Mi28PermitScreen;
import com.lorrovia.myorderliness.common.client.screen.SodayoPermitScreen;
import com.lorrovia.myorderliness.common.client.screen.SoldierScreen;
import com.lorrovia.myorderliness.common.client.screen.TankPermitScreen;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.t800.gui.T800Menu;
import com.lorrovia.myorderliness.t800.gui.T800Screen;
import com.lorrovia.myorderliness.utils.Modutils;

import java.util.concurrent.CompletableFuture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "myorderliness", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class myorderlinessClient {
    /**
     * The log line prints once, when the layer-definition event fires.
     */
    @SubscribeEvent
    static void onRegisterLayerDefinitions (EntityRenderersEvent.RegisterLayerDefinitions event) {
        Modutils.LOGGER.info("客户端成功加载");
        // Registers the layer definition for the soldier model under
        // `SoldierModel.LAYER_LOCATION`, built by `createBodyLayer`.
        event.registerLayerDefinition(SoldierModel.LAYER_LOCATION, SoldierModel::createBodyLayer);
    }

    @SubscribeEvent
    static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The B-2 uses its own renderer, while the four soldier entity types below share
        // `SoldierRenderer`.
        event.registerEntityRenderer(ModEntities.B2_SPIRIT.get(), B2Renderer::new);
        event.registerEntityRenderer(ModEntities.RECRUIT.get(), SoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.ROCKET.get(), SoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.AIR_FORCE.get(), SoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.ARMY.get(), SoldierRenderer::new);
    }

    /**
     * 资源重载时在后台线程发现士兵模型
     */
    @SubscribeEvent
    static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Model discovery runs on the background executor during the prepare phase. The
        // `stage::wait` call makes the reload barrier wait until discovery finishes, so later
        // reload steps see the discovered models.
        event.registerReloadListener((stage, resourceManager, prepProf, reloadProf, bgExec, gameExec) ->
                CompletableFuture.runAsync(() -> AbstractSoldier.discoverModels(resourceManager), bgExec)
                        .thenCompose(stage::wait));
    }

    @SubscribeEvent
    static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Each factory casts the menu to the class paired with that menu type. Registering a
        // screen against the wrong menu type would fail with a `ClassCastException` when the
        // screen opens.
        event.register(ModMenus.SOLDIER_INVENTORY.get(), (menu, inventory, title) -> new SoldierScreen((SoldierMenu) menu, inventory, title));
        event.register(ModMenus.T800_INVENTORY.get(), (menu, inventory, title) -> new T800Screen((T800Menu) menu, inventory, title));
        event.register(ModMenus.AH6_PERMIT.get(), (menu, inventory, title) -> new Ah6PermitScreen((Ah6PermitMenu) menu, inventory, title));
        event.register(ModMenus.MI28_PERMIT.get(), (menu, inventory, title) -> new Mi28PermitScreen((Mi28PermitMenu) menu, inventory, title));
        event.register(ModMenus.JU87_PERMIT.get(), (menu, inventory, title) -> new Ju87PermitScreen((Ju87PermitMenu) menu, inventory, title));
        // On the client, this screen receives the `A10PermitMenu` built by its buffer-reading
        // constructor.
        event.register(ModMenus.A10_PERMIT.get(), (menu, inventory, title) -> new A10PermitScreen((A10PermitMenu) menu, inventory, title));
        event.register(ModMenus.B2_PERMIT.get(), (menu, inventory, title) -> new B2PermitScreen((B2PermitMenu) menu, inventory, title));
        event.register(ModMenus.AC130H_PERMIT.get(), (menu, inventory, title) -> new Ac130hPermitScreen((Ac130hPermitMenu) menu, inventory, title));
        event.register(ModMenus.KIROV_PERMIT.get(), (menu, inventory, title) -> new KirovPermitScreen((KirovPermitMenu) menu, inventory, title));
        event.register(ModMenus.TANK_PERMIT.get(), (menu, inventory, title) -> new TankPermitScreen((TankPermitMenu) menu, inventory, title));
        // Registers the screen for the Sodayo permit menu type, using the same cast-and-build
        // pattern as the lines above.
        event.register(ModMenus.SODAYO_PERMIT.get(), (menu, inventory, title) -> new SodayoPermitScreen((SodayoPermitMenu) menu, inventory, title));
    }
}
