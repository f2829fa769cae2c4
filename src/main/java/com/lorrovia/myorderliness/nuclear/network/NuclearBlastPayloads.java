/*
 * Registers the three clientbound payloads under the myorderliness namespace when NeoForge fires
 * its payload registration event on the mod bus. Each payload is mapped to a client-side effect
 * handler.
 */
package com.lorrovia.myorderliness.nuclear.network;

import com.lorrovia.myorderliness.nuclear.client.effect.HydrogenAftermathClient;
import com.lorrovia.myorderliness.nuclear.client.effect.NuclearBlastClient;
import com.lorrovia.myorderliness.nuclear.client.effect.ScreenShakeHandler;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "myorderliness", bus = EventBusSubscriber.Bus.MOD)
public final class NuclearBlastPayloads {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("myorderliness");
        // Each handler defers its work with enqueueWork, so the client effect code runs on the
        // main game thread rather than the network thread.
        registrar.playToClient(ClientboundHydrogenAftermathPacket.TYPE,
                ClientboundHydrogenAftermathPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(
                        () -> HydrogenAftermathClient.receive(packet)));
        registrar.playToClient(ClientboundNuclearBlastPacket.TYPE,
                ClientboundNuclearBlastPacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(
                        () -> NuclearBlastClient.receive(packet)));
        // Screen shake needs only the two packet fields, so they are unpacked here instead of
        // passing the whole packet.
        registrar.playToClient(ClientboundScreenShakePacket.TYPE,
                ClientboundScreenShakePacket.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(
                        () -> ScreenShakeHandler.startShake(packet.durationTicks(), packet.intensity())));
    }
}
