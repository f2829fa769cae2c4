/*
 * On the client, sends the attack-key hold state to the server as a `B2HoldPayload` while the
 * local player pilots a bomber. It sends on every change and, while the key is held, every third
 * tick or whenever the vehicle id changes. Leaving the pilot seat resets the state.
 */
package com.lorrovia.myorderliness.b2;

@net.neoforged.fml.common.EventBusSubscriber(modid = "myorderliness", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class B2ClientControls {

	private static boolean previous;
	private static int ticks;
	private static int lastVehicle = -1;

	@net.neoforged.bus.api.SubscribeEvent
	public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		var minecraft = net.minecraft.client.Minecraft.getInstance();
		ticks++;
		if (minecraft.player == null || !(minecraft.player.getVehicle() instanceof B2BomberEntity plane) || plane.getFirstPassenger() != minecraft.player) { previous = false; lastVehicle = -1; return; }
		// An open screen counts as not held.
		boolean held = minecraft.screen == null && minecraft.options.keyAttack.isDown();
		if (held != previous || held && (ticks % 3 == 0 || lastVehicle != plane.getId()))
			net.neoforged.neoforge.network.PacketDistributor.sendToServer(new B2HoldPayload(plane.getId(), held));
		previous = held;
		lastVehicle = plane.getId();
	}

	private B2ClientControls() {}
}
