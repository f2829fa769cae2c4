/*
 * Starts and stops an area scan for a fixed-wing aircraft and keeps its parameters in the
 * vehicle's persistent data. applyScan chooses a centre and radius, clears competing state (strike
 * keys, crew tasks, navigation data, landing flag), and writes five keys. readScanData rebuilds
 * those keys into a ScanData, and clearScanData or stopScan removes them. Scan and strike exclude
 * each other because each apply method clears the other's keys. handle checks the menu, vehicle
 * type, pilot binding and commander. A stop request bypasses the control check; a start request
 * does not.
 */
package com.lorrovia.myorderliness.common.network;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.HeliAndPlaneCommandRouter;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.client.menu.A10PermitMenu;
import com.lorrovia.myorderliness.common.client.menu.Ac130hPermitMenu;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record PlaneScanPayload(int containerId, int vehicleEntityId, boolean start) implements CustomPacketPayload {

	public static final Type<PlaneScanPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("myorderliness", "planescane"));

	public static final StreamCodec<ByteBuf, PlaneScanPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.INT,
			PlaneScanPayload::containerId,
			ByteBufCodecs.INT, PlaneScanPayload::vehicleEntityId,
			ByteBufCodecs.BOOL, PlaneScanPayload::start,
			PlaneScanPayload::new);

	/**
	 * Flag key; the four keys that follow hold the centre x, centre z, altitude (centre y) and
	 * radius.
	 */
	public static final String SCAN_NBT = "MyOrderlinessScan";
	public static final String SCAN_CX_NBT = "MyOrderlinessScanCx";
	public static final String SCAN_CZ_NBT = "MyOrderlinessScanCz";
	public static final String SCAN_ALT_NBT = "MyOrderlinessScanAlt";
	public static final String SCAN_RADIUS_NBT = "MyOrderlinessScanRadius";

	/** Scan radius used when not loitering or when the loiter radius is not positive. */
	private static final double FALLBACK_RADIUS = 200.0;

	@Override
	public @NotNull Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public record ScanData(Vec3 center, double radius) {
		/**
		 * The altitude is the centre's y, because applyScan stores SCAN_ALT_NBT as the y of the
		 * Vec3.
		 */
		public double altitude() {
			return center.y;
		}
	}

	public static void clearScanData(CompoundTag data) {
		data.remove(SCAN_NBT);
		data.remove(SCAN_CX_NBT);
		data.remove(SCAN_CZ_NBT);
		data.remove(SCAN_ALT_NBT);
		data.remove(SCAN_RADIUS_NBT);
	}

	@Nullable
	public static ScanData readScanData(VehicleEntity ve) {
		CompoundTag data = ve.getPersistentData();
		// getBoolean gives false for a missing key, so a vehicle that has never scanned returns
		// null.
		if (!data.getBoolean(SCAN_NBT))
			return null;
		// All four numbers must be present; a missing key would otherwise read as 0.0 and place
		// the scan at the world origin.
		if (!data.contains(SCAN_CX_NBT) || !data.contains(SCAN_CZ_NBT)
				|| !data.contains(SCAN_ALT_NBT) || !data.contains(SCAN_RADIUS_NBT))
			return null;
		return new ScanData(
				new Vec3(data.getDouble(SCAN_CX_NBT), data.getDouble(SCAN_ALT_NBT), data.getDouble(SCAN_CZ_NBT)),
				data.getDouble(SCAN_RADIUS_NBT));
	}

	public static void applyScan(VehicleEntity ve) {
		CompoundTag data = ve.getPersistentData();
		// Old scan keys are cleared first so that no stale value outlives a restart.
		clearScanData(data);
		// 派遣与扫描互斥: 开启扫描时清除派遣标记
		PlaneStrikePayload.clearStrikeData(data);
		AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
		Vec3 center;
		// Centre priority is: loiter anchor if loitering, else the pilot's patrol centre, else the
		// vehicle's own position. atCenterOf adds 0.5 per axis, so block (10, 64, -3) becomes
		// (10.5, 64.5, -2.5).
		if (pilot != null && pilot.getPatrolCenter() != null) {
			center = Vec3.atCenterOf(pilot.getPatrolCenter());
		} else {
			center = ve.position();
		}
		// 盘旋优先: 盘旋中时以盘旋锚为中心扫描
		if (ve.getLoiterActive()) {
			center = new Vec3(ve.getLoiterCenterX(), ve.getLoiterCenterY(), ve.getLoiterCenterZ());
		}
		// Example: loitering with radius 350 gives 350; loitering with radius 0, or not loitering
		// at all, gives 200.
		double radius = ve.getLoiterActive() ? ve.getLoiterRadius() : FALLBACK_RADIUS;
		if (radius <= 0)
			radius = FALLBACK_RADIUS;

		HeliAndPlaneCommandRouter.clearCrewTasks(ve);
		HeliAndPlaneCommandRouter.clearHeliNavNbt(ve);
		data.remove(PlaneReturnPayload.LANDING_NBT);

		data.putBoolean(SCAN_NBT, true);
		data.putDouble(SCAN_CX_NBT, center.x);
		data.putDouble(SCAN_CZ_NBT, center.z);
		data.putDouble(SCAN_ALT_NBT, center.y);
		data.putDouble(SCAN_RADIUS_NBT, radius);
	}

	public static void stopScan(VehicleEntity ve) {
		clearScanData(ve.getPersistentData());
	}

	public static boolean isScanning(VehicleEntity ve) {
		return ve.getPersistentData().getBoolean(SCAN_NBT);
	}

	public static void handle(PlaneScanPayload payload, ServerPlayer player) {
		var container = player.containerMenu;
		if (container.containerId != payload.containerId())
			return;

		// The vehicle id must belong to one of the open menu's crews. Which menu matched also
		// decides the vehicle-type check and the message prefix.
		boolean acMenu = container instanceof Ac130hPermitMenu menu
				&& menu.getVehicleCrews().stream()
						.anyMatch(crew -> crew.vehicleEntityId() == payload.vehicleEntityId());
		boolean a10Menu = container instanceof A10PermitMenu a10
				&& a10.getVehicleCrews().stream()
						.anyMatch(crew -> crew.vehicleEntityId() == payload.vehicleEntityId());
		if (!acMenu && !a10Menu)
			return;

		ServerLevel level = player.serverLevel();
		Entity vehicle = level.getEntity(payload.vehicleEntityId());
		if (!(vehicle instanceof VehicleEntity ve) || !vehicle.isAlive())
			return;
		// The A-10 menu may scan only with A_10A entities; the other menu is limited only by the
		// fixed-wing check below.
		if (a10Menu && ve.getType() != ModEntities.A_10A.get())
			return;
		// 仅固定翼载具可扫描
		if (!FlightVehicleProfile.isFixedWing(ve))
			return;

		AirForceEntity pilot = HeliAndPlaneCommandRouter.getPilot(ve);
		// These checks are stricter than for fly-to: the pilot must also be authorized and bound
		// to this exact vehicle's UUID.
		if (pilot == null || !pilot.isVehicleAuthorized()
				|| !ve.getUUID().equals(pilot.getBoundVehicleUuid())
				|| !player.getUUID().equals(pilot.getCommanderUuid()))
			return;

		final String messages =( a10Menu ? "message.myorderliness.a10_permit." : "message.myorderliness.ac130h_permit.");
		// Stop is handled before the control check, so a scan can be cancelled even when the
		// vehicle can't be controlled.
		if (!payload.start()) {
			stopScan(ve);
			player.displayClientMessage(
					Component.translatable(messages + "scan_off"), true);
			return;
		}

		// 启动扫描需载具可控; 停止不受此限制
		if (!FlightVehicleProfile.canControl(ve))
			return;

		applyScan(ve);
		player.displayClientMessage(
				Component.translatable(messages +"scan_on"), true);
	}
}
