/*
 * Wires the mod into the loader: the constructor gives each content register the mod bus, gives
 * each config manager the mod container, and adds mod-bus listeners for config loading, registry
 * aliases, entity attributes, item-handler capabilities and network payloads. It also adds
 * game-bus listeners for commands, server start and stop, the per-tick gun distribution, block
 * right-clicks and player logout. TeamManager is attached to the server when it starts and
 * detached when it stops, so team calls from ticks and payload handlers fall inside that span.
 * Every payload goes through toServer or toClient, which run the handler as queued work with a
 * single version string "1".
 */
package com.lorrovia.myorderliness;

import com.lorrovia.myorderliness.b2.B2CommandPayload;
import com.lorrovia.myorderliness.b2.B2HoldPayload;
import com.lorrovia.myorderliness.common.api.AbstractSoldier;
import com.lorrovia.myorderliness.common.api.SoldierMigration;
import com.lorrovia.myorderliness.common.api.team.TeamManager;
import com.lorrovia.myorderliness.common.command.TeamHelperCommand;
import com.lorrovia.myorderliness.common.config.AmmoPriceConfig;
import com.lorrovia.myorderliness.common.config.CombatAiConfig;
import com.lorrovia.myorderliness.common.config.SoldierConfigManager;
import com.lorrovia.myorderliness.common.config.SoldierRankConfigManager;
import com.lorrovia.myorderliness.common.network.A10DeauthorizePayload;
import com.lorrovia.myorderliness.common.network.Ac130hDeauthorizePayload;
import com.lorrovia.myorderliness.common.network.HeliFlyToPayload;
import com.lorrovia.myorderliness.common.network.Ju87DeauthorizePayload;
import com.lorrovia.myorderliness.common.network.KirovDeauthorizePayload;
import com.lorrovia.myorderliness.common.network.KirovDropBombPayload;
import com.lorrovia.myorderliness.common.network.PatrolPayload;
import com.lorrovia.myorderliness.common.network.PlaneFlyToPayload;
import com.lorrovia.myorderliness.common.network.PlaneReturnPayload;
import com.lorrovia.myorderliness.common.network.PlaneScanPayload;
import com.lorrovia.myorderliness.common.network.PlaneStrikePayload;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.network.ReturnPointSyncPayload;
import com.lorrovia.myorderliness.common.network.SodayoDeauthorizePayload;
import com.lorrovia.myorderliness.common.network.SodayoGoToPayload;
import com.lorrovia.myorderliness.common.network.SodayoPatrolPayload;
import com.lorrovia.myorderliness.common.network.SodayoReturnPayload;
import com.lorrovia.myorderliness.common.network.TankDriveToPayload;
import com.lorrovia.myorderliness.common.network.TankPatrolPayload;
import com.lorrovia.myorderliness.common.network.TankReturnPayload;
import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoActionPayload;
import com.lorrovia.myorderliness.common.network.ammo.MilitaryAmmoSyncPayload;
import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotActionPayload;
import com.lorrovia.myorderliness.common.network.ammodepot.AmmoDepotSyncPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunDistributionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibraryActionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySelectionPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunLibrarySyncPayload;
import com.lorrovia.myorderliness.common.network.gunlibrary.GunStorePayload;
import com.lorrovia.myorderliness.common.network.team.TeamActionPayload;
import com.lorrovia.myorderliness.common.network.team.TeamDataRequestPayload;
import com.lorrovia.myorderliness.common.network.team.TeamDataSyncPayload;
import com.lorrovia.myorderliness.common.network.team.TeamEntryAction;
import com.lorrovia.myorderliness.common.network.team.TeamEntryState;
import com.lorrovia.myorderliness.common.register.ModBlockEntities;
import com.lorrovia.myorderliness.common.register.ModBlocks;
import com.lorrovia.myorderliness.common.register.ModEntities;
import com.lorrovia.myorderliness.common.register.ModItems;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.ModQuartermaster;
import com.lorrovia.myorderliness.common.register.ModRecipes;
import com.lorrovia.myorderliness.common.register.blocks.ammodepot.AmmoDepotOps;
import com.lorrovia.myorderliness.common.register.blocks.gunlibrary.GunDistribution;
import com.lorrovia.myorderliness.nuclear.ModMoltenRock;
import com.lorrovia.myorderliness.nuclear.NuclearConfig;
import com.lorrovia.myorderliness.rts.RtsNotice;
import com.lorrovia.myorderliness.rts.RtsOrder;
import com.lorrovia.myorderliness.rts.RtsOrders;
import com.lorrovia.myorderliness.rts.RtsRequest;
import com.lorrovia.myorderliness.rts.RtsSessions;
import com.lorrovia.myorderliness.rts.RtsState;
import com.lorrovia.myorderliness.rts.RtsView;
import com.lorrovia.myorderliness.rts.client.RtsClient;
import com.lorrovia.myorderliness.t800.ai.T800BrainEntity;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's entry point: attaches the registers, configs and payloads to the mod bus and the
 * server-side hooks to the game bus. Classes marked @EventBusSubscriber are attached by the loader.
 */
@Mod("myorderliness")
public class myorderliness {
    /**
     * The loader calls this once, passing the mod's own event bus and its container; every
     * listener added here is attached before that bus posts its later setup events.
     */
    public myorderliness(IEventBus modBus, ModContainer container) {
        // Each register helper receives the mod bus so it can attach its own registration
        // listeners; these calls are made in the constructor because registration events are
        // posted later on the same bus.
        ModItems.register(modBus);
        ModBlocks.register(modBus);
        ModEntities.register(modBus);
        ModBlockEntities.register(modBus);
        ModMenus.register(modBus);
        ModRecipes.register(modBus);
        ModQuartermaster.register(modBus);
        ModMoltenRock.register(modBus);

        // The config managers take the container rather than the bus, since config specs are
        // registered with the mod container.
        SoldierConfigManager.register(container);
        SoldierRankConfigManager.register(container);
        AmmoPriceConfig.register(container);
        CombatAiConfig.register(container);
        NuclearConfig.register(container);

        // The event class is passed explicitly because onConfig accepts the shared ModConfigEvent
        // supertype; the same handler serves the first load and every later reload, so caches are
        // refreshed in both cases.
        modBus.addListener(ModConfigEvent.Loading.class, myorderliness::onConfig);
        modBus.addListener(ModConfigEvent.Reloading.class, myorderliness::onConfig);
        // SoldierMigration.registerAliases is added as a mod-bus listener, with its event type
        // taken from the method's parameter.
        modBus.addListener(SoldierMigration::registerAliases);
        modBus.addListener(myorderliness::onAttributes);
        // Exposes each soldier's inventory as the entity item-handler capability, so code that
        // queries the capability can reach it; the context argument is ignored.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> {
            // Only these four soldier types get the capability; T800_BRAIN, which does receive
            // attributes below, is not in this list.
            for (var type : java.util.List.of(ModEntities.RECRUIT.get(), ModEntities.ROCKET.get(), ModEntities.AIR_FORCE.get(), ModEntities.ARMY.get()))
                event.registerEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY, type, (soldier, context) -> soldier.getInventoryHandler());
        });
        // Payload registration runs on the mod bus when the loader posts
        // RegisterPayloadHandlersEvent.
        modBus.addListener(myorderliness::onPayloads);

        // The command is registered again on each RegisterCommandsEvent, which is posted whenever
        // a command dispatcher is built.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> TeamHelperCommand.register(event.getDispatcher()));
        // Hands TeamManager the running server once it has fully started.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> TeamManager.attachServer(event.getServer()));
        // Releases the server reference after shutdown, so nothing holds a stopped server between
        // worlds.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> TeamManager.detachServer());
        // The Post variant runs once after each server tick has finished.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> GunDistribution.onServerTick(event.getServer()));
        // The event type, a right-click on a block, is inferred from the parameter of
        // AmmoDepotOps.onRightClickBlock.
        NeoForge.EVENT_BUS.addListener(AmmoDepotOps::onRightClickBlock);
        // Only the player's UUID is passed on, so TeamManager can drop per-player state when they
        // log out.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> TeamManager.onPlayerLogout(event.getEntity().getUUID()));
    }

    /** File edits reach the cached config values only through these calls. */
    private static void onConfig(ModConfigEvent event) {
        // CombatAiConfig is reloaded directly, while the rank and ammo-price managers only have
        // their caches invalidated.
        CombatAiConfig.reload();
        SoldierRankConfigManager.invalidateCache();
        AmmoPriceConfig.invalidateCache();
    }

    /**
     * Supplies default attributes for each living entity type named here; a living entity type
     * without an entry has no attribute set to build from.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        // The four soldier types share one attribute builder and differ only by the SoldierType
        // passed in.
        event.put(ModEntities.RECRUIT.get(), AbstractSoldier.createSoldierAttributes(AbstractSoldier.SoldierType.RECRUIT).build());
        event.put(ModEntities.ROCKET.get(), AbstractSoldier.createSoldierAttributes(AbstractSoldier.SoldierType.ROCKET).build());
        event.put(ModEntities.AIR_FORCE.get(), AbstractSoldier.createSoldierAttributes(AbstractSoldier.SoldierType.AIR_FORCE).build());
        event.put(ModEntities.ARMY.get(), AbstractSoldier.createSoldierAttributes(AbstractSoldier.SoldierType.ARMY).build());
        // The T800 brain uses its own attribute set instead of the soldier builder.
        event.put(ModEntities.T800_BRAIN.get(), T800BrainEntity.attributes().build());
    }

    /**
     * Server-bound payloads are registered first, then client-bound ones; each call pairs a
     * payload's TYPE with its STREAM_CODEC and a handler.
     */
    private static void onPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must agree on this version string for these payloads, so a change to
        // any codec's wire format needs it raised.
        PayloadRegistrar registrar = event.registrar("1");
        // Each handler receives the decoded payload and the sending player.
        toServer(registrar, HeliFlyToPayload.TYPE, HeliFlyToPayload.STREAM_CODEC, HeliFlyToPayload::handle);
        toServer(registrar, PatrolPayload.TYPE, PatrolPayload.STREAM_CODEC, PatrolPayload::handle);
        toServer(registrar, PlaneFlyToPayload.TYPE, PlaneFlyToPayload.STREAM_CODEC, PlaneFlyToPayload::handle);
        toServer(registrar, PlaneReturnPayload.TYPE, PlaneReturnPayload.STREAM_CODEC, PlaneReturnPayload::handle);
        toServer(registrar, PlaneScanPayload.TYPE, PlaneScanPayload.STREAM_CODEC, PlaneScanPayload::handle);
        toServer(registrar, PlaneStrikePayload.TYPE, PlaneStrikePayload.STREAM_CODEC, PlaneStrikePayload::handle);
        toServer(registrar, KirovDropBombPayload.TYPE, KirovDropBombPayload.STREAM_CODEC, KirovDropBombPayload::handle);
        toServer(registrar, KirovDeauthorizePayload.TYPE, KirovDeauthorizePayload.STREAM_CODEC, KirovDeauthorizePayload::handle);
        toServer(registrar, Ju87DeauthorizePayload.TYPE, Ju87DeauthorizePayload.STREAM_CODEC, Ju87DeauthorizePayload::handle);
        toServer(registrar, A10DeauthorizePayload.TYPE, A10DeauthorizePayload.STREAM_CODEC, A10DeauthorizePayload::handle);
        toServer(registrar, Ac130hDeauthorizePayload.TYPE, Ac130hDeauthorizePayload.STREAM_CODEC, Ac130hDeauthorizePayload::handle);
        toServer(registrar, ReturnPointEditPayload.TYPE, ReturnPointEditPayload.STREAM_CODEC, ReturnPointEditPayload::handle);
        toServer(registrar, SodayoGoToPayload.TYPE, SodayoGoToPayload.STREAM_CODEC, SodayoGoToPayload::handle);
        toServer(registrar, SodayoPatrolPayload.TYPE, SodayoPatrolPayload.STREAM_CODEC, SodayoPatrolPayload::handle);
        toServer(registrar, SodayoReturnPayload.TYPE, SodayoReturnPayload.STREAM_CODEC, SodayoReturnPayload::handle);
        toServer(registrar, SodayoDeauthorizePayload.TYPE, SodayoDeauthorizePayload.STREAM_CODEC, SodayoDeauthorizePayload::handle);
        toServer(registrar, TankDriveToPayload.TYPE, TankDriveToPayload.STREAM_CODEC, TankDriveToPayload::handle);
        toServer(registrar, TankPatrolPayload.TYPE, TankPatrolPayload.STREAM_CODEC, TankPatrolPayload::handle);
        toServer(registrar, TankReturnPayload.TYPE, TankReturnPayload.STREAM_CODEC, TankReturnPayload::handle);
        toServer(registrar, MilitaryAmmoActionPayload.TYPE, MilitaryAmmoActionPayload.STREAM_CODEC, MilitaryAmmoActionPayload::handle);
        toServer(registrar, AmmoDepotActionPayload.TYPE, AmmoDepotActionPayload.STREAM_CODEC, AmmoDepotActionPayload::handle);
        toServer(registrar, GunDistributionPayload.TYPE, GunDistributionPayload.STREAM_CODEC, GunDistributionPayload::handle);
        toServer(registrar, GunLibraryActionPayload.TYPE, GunLibraryActionPayload.STREAM_CODEC, GunLibraryActionPayload::handle);
        toServer(registrar, GunLibrarySelectionPayload.TYPE, GunLibrarySelectionPayload.STREAM_CODEC, GunLibrarySelectionPayload::handle);
        toServer(registrar, GunStorePayload.TYPE, GunStorePayload.STREAM_CODEC, GunStorePayload::handle);
        toServer(registrar, TeamActionPayload.TYPE, TeamActionPayload.STREAM_CODEC, TeamActionPayload::handle);
        toServer(registrar, TeamDataRequestPayload.TYPE, TeamDataRequestPayload.STREAM_CODEC, TeamDataRequestPayload::handle);
        toServer(registrar, TeamEntryAction.TYPE, TeamEntryAction.STREAM_CODEC, TeamEntryAction::handle);
        toServer(registrar, B2CommandPayload.TYPE, B2CommandPayload.STREAM_CODEC, B2CommandPayload::handle);
        toServer(registrar, B2HoldPayload.TYPE, B2HoldPayload.STREAM_CODEC, B2HoldPayload::handle);
        // Adapts the payload to RtsSessions.request, passing only its active flag: true to enter
        // the RTS view, false to leave it.
        toServer(registrar, RtsRequest.TYPE, RtsRequest.STREAM_CODEC, (payload, player) -> RtsSessions.request(player, payload.active()));
        // The whole view payload goes to RtsSessions, which updates that player's session from it.
        toServer(registrar, RtsView.TYPE, RtsView.STREAM_CODEC, (payload, player) -> RtsSessions.updateView(player, payload));
        // RtsOrders.handle already takes a payload and a player, so it fits toServer's BiConsumer
        // directly.
        toServer(registrar, RtsOrder.TYPE, RtsOrder.STREAM_CODEC, RtsOrders::handle);

        // Client handlers are lambdas so that client-only classes load only when a packet arrives.
        toClient(registrar, ReturnPointSyncPayload.TYPE, ReturnPointSyncPayload.STREAM_CODEC, payload -> ReturnPointSyncPayload.handleClient(payload));
        // Each sync payload pushes state from the server to the client; the payload alone is
        // enough, since the receiver is the local client.
        toClient(registrar, MilitaryAmmoSyncPayload.TYPE, MilitaryAmmoSyncPayload.STREAM_CODEC, payload -> MilitaryAmmoSyncPayload.handleClient(payload));
        toClient(registrar, AmmoDepotSyncPayload.TYPE, AmmoDepotSyncPayload.STREAM_CODEC, payload -> AmmoDepotSyncPayload.handleClient(payload));
        toClient(registrar, GunLibrarySyncPayload.TYPE, GunLibrarySyncPayload.STREAM_CODEC, payload -> GunLibrarySyncPayload.handleClient(payload));
        toClient(registrar, TeamDataSyncPayload.TYPE, TeamDataSyncPayload.STREAM_CODEC, payload -> TeamDataSyncPayload.handleClient(payload));
        toClient(registrar, TeamEntryState.TYPE, TeamEntryState.STREAM_CODEC, payload -> TeamEntryState.handleClient(payload));
        // RtsState updates the client's RTS view state through RtsClient.accept.
        toClient(registrar, RtsState.TYPE, RtsState.STREAM_CODEC, payload -> RtsClient.accept(payload));
        // RtsNotice is passed to RtsClient.notice.
        toClient(registrar, RtsNotice.TYPE, RtsNotice.STREAM_CODEC, payload -> RtsClient.notice(payload));
    }

    /**
     * Wraps a server-bound handler so it receives the sender as a ServerPlayer and runs as queued
     * game-thread work.
     */
    private static <T extends CustomPacketPayload> void toServer(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        // enqueueWork schedules the handler on the game thread, where world and entity state may
        // be touched; the cast to ServerPlayer holds because playToServer payloads reach only the
        // server, whose senders are server players.
        registrar.playToServer(type, codec, (payload, context) ->
                context.enqueueWork(() -> handler.accept(payload, (ServerPlayer) context.player())));
    }

    /**
     * The client-side counterpart of toServer: the handler takes only the payload and also runs as
     * queued work through enqueueWork.
     */
    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        // playToClient registers the payload for the server-to-client direction, so this handler
        // runs only on the receiving client.
        registrar.playToClient(type, codec, (payload, context) -> context.enqueueWork(() -> handler.accept(payload)));
    }
}
