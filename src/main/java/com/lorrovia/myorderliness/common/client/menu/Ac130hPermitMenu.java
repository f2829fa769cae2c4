/*
 * Backs the AC130H permit screen as a container with no item slots. It lists each vehicle with its
 * pilot and gunner seats and exposes three flags per vehicle: readiness through
 * FlightVehicleProfile.canControl, strike and scan. On the server the flags are read live from the
 * vehicle entities and published through data slots. On the client the constructor rebuilds the
 * crew list from the opening buffer and registers matching cache slots that the sync fills in. The
 * query methods choose the live path or the cached path by serverSide.
 */
package com.lorrovia.myorderliness.common.client.menu;

import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.lorrovia.myorderliness.common.network.ReturnPointEditPayload;
import com.lorrovia.myorderliness.common.register.ModMenus;
import com.lorrovia.myorderliness.common.register.items.VehiclePermitItem;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AC130H 武器运用许可证 Container。服务端：每个 VehicleEntity 注册 3 个实时 DataSlot
 * （loitering / strike / scan）自动同步到客户端。
 * 客户端：每载具 3 个 DataSlot 缓存槽（共 3N 槽）接收同步值。
 */
public class Ac130hPermitMenu extends AbstractContainerMenu {

    /**
     * Vehicles in the order they were given or decoded; that order fixes the data slot layout and
     * the vehicleIndex used by every query.
     */
    private final List<VehicleCrewEntry> vehicleCrews;

    @Nullable
    private final Player owner;

    /**
     * True only when an owner was passed to the server constructor; it chooses live entity reads
     * over the client caches.
     */
    private final boolean serverSide;

    /** 客户端同步缓存（每载具一槽），服务端为 null。 */
    @Nullable
    private final int[] clientStrikeReady;
    @Nullable
    private final int[] clientStrikeActive;
    @Nullable
    private final int[] clientScanActive;

    /**
     * Holds a vehicle entity id plus pilot and gunner network ids and UUIDs; an id of -1 marks an
     * empty seat, and when decoded from the buffer that seat's UUID is null.
     */
    public record VehicleCrewEntry(int vehicleEntityId, int pilotId, UUID pilotUuid, int gunnerId, UUID gunnerUuid) {
        public boolean pilotPresent() {
            return pilotId != -1;
        }
        public boolean gunnerPresent() {
            return gunnerId != -1;
        }
        public boolean bothSeatsFilled() {
            return pilotPresent() && gunnerPresent();
        }
    }

    /**
     * Server-side constructor. Registers 3 DataSlots per vehicle (loiter/strike/scan).
     */
    public Ac130hPermitMenu(int id, Inventory inv, List<VehicleCrewEntry> entries, @Nullable Player owner) {
        super(ModMenus.AC130H_PERMIT.get(), id);
        this.vehicleCrews = new ArrayList<>(entries);
        this.owner = owner;
        // A call with a null owner leaves serverSide false: the three cache arrays are allocated
        // but no data slots are registered, so every query reads zero.
        this.serverSide = owner != null;
        this.clientStrikeReady = serverSide ? null : new int[entries.size()];
        this.clientStrikeActive = serverSide ? null : new int[entries.size()];
        this.clientScanActive = serverSide ? null : new int[entries.size()];

        // Slots are added in three passes (all loiter slots, then all strike, then all scan), so
        // with N vehicles slot k belongs to vehicle k mod N; for N = 2, slots 0-1 are loiter, 2-3
        // strike and 4-5 scan. The client constructor registers its caches in the same order,
        // which pairs each value with the right array cell.
        if (serverSide) {
            for (VehicleCrewEntry crew : entries) {
                final int vehId = crew.vehicleEntityId();
                addDataSlot(new DataSlot() {
                    @Override
                    public int get() {
                        // The container sync polls get(), so the value is recomputed from the
                        // world each time and encoded as 1 or 0.
                        return readLoiter(vehId) ? 1 : 0;
                    }

                    @Override
                    public void set(int value) {
                        // Server 端不接受 client 写入，无操作。
                    }
                });
            }
            for (VehicleCrewEntry crew : entries) {
                final int vehId = crew.vehicleEntityId();
                addDataSlot(new DataSlot() {
                    @Override
                    public int get() {
                        // Reads the boolean stored under this key in the vehicle's persistent NBT;
                        // the scan pass below differs only by key.
                        return readMissionFlag(vehId, "MyOrderlinessStrike") ? 1 : 0;
                    }

                    @Override
                    public void set(int value) {
                    }
                });
            }
            for (VehicleCrewEntry crew : entries) {
                final int vehId = crew.vehicleEntityId();
                addDataSlot(new DataSlot() {
                    @Override
                    public int get() {
                        return readMissionFlag(vehId, "MyOrderlinessScan") ? 1 : 0;
                    }

                    @Override
                    public void set(int value) {
                    }
                });
            }
        }
        // Only a server player triggers the return-point push, once per listed vehicle that still
        // resolves to a VehicleEntity in the owner's level; other ids are skipped.
        if (owner instanceof ServerPlayer serverPlayer) {
            for (VehicleCrewEntry crew : entries) {
                if (owner.level().getEntity(crew.vehicleEntityId()) instanceof VehicleEntity ve) {
                    ReturnPointEditPayload.pushReturnPoint(serverPlayer, ve);
                }
            }
        }
    }

    /**
     * Client-side factory constructor.
     */
    public Ac130hPermitMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.AC130H_PERMIT.get(), id);

        // Per vehicle the buffer holds an int vehicle id, then a boolean pilot flag followed by an
        // int id and UUID when set, then the same for the gunner; reads must follow the writer's
        // order exactly or later fields shift.
        int count = buf.readInt();
        this.vehicleCrews = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int vehId = buf.readInt();
            // -1 and null stand for an empty seat, matching the record's presence checks.
            int pId = -1;
            UUID pUuid = null;
            if (buf.readBoolean()) {
                pId = buf.readInt();
                pUuid = buf.readUUID();
            }
            int gId = -1;
            UUID gUuid = null;
            if (buf.readBoolean()) {
                gId = buf.readInt();
                gUuid = buf.readUUID();
            }
            vehicleCrews.add(new VehicleCrewEntry(vehId, pId, pUuid, gId, gUuid));
        }
        this.owner = null;
        this.serverSide = false;
        this.clientStrikeReady = new int[count];
        this.clientStrikeActive = new int[count];
        this.clientScanActive = new int[count];

        // Order matches the server passes, so the strike-ready cache receives the loiter values;
        // count must equal the server's vehicle list size for the indices to line up.
        cacheSlots(clientStrikeReady);
        cacheSlots(clientStrikeActive);
        cacheSlots(clientScanActive);
    }

    /**
     * Registers one slot per array cell whose set() writes straight into the array, so synced
     * values land where the is* queries read them; the captured idx binds each slot to its own
     * cell.
     */
    private void cacheSlots(int[] cache) {
        for (int i = 0; i < cache.length; i++) {
            final int idx = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return cache[idx];
                }

                @Override
                public void set(int value) {
                    cache[idx] = value;
                }
            });
        }
    }

    /**
     * False when there is no owner, no level, or the id no longer resolves to a VehicleEntity;
     * otherwise whatever FlightVehicleProfile.canControl reports.
     */
    private boolean readLoiter(int vehicleEntityId) {
        if (owner == null || owner.level() == null) return false;
        Entity e = owner.level().getEntity(vehicleEntityId);
        return e instanceof VehicleEntity ve && FlightVehicleProfile.canControl(ve);
    }

    /**
     * Also requires a living vehicle; CompoundTag.getBoolean gives false for a missing key, so an
     * unset flag reads as off.
     */
    private boolean readMissionFlag(int vehicleEntityId, String key) {
        if (owner == null || owner.level() == null) return false;
        Entity e = owner.level().getEntity(vehicleEntityId);
        return e instanceof VehicleEntity ve && ve.isAlive()
                && ve.getPersistentData().getBoolean(key);
    }

    /** 服务端直读 / 客户端读 DataSlot 同步缓存。 */
    public boolean isStrikeReady(int vehicleIndex) {
        // Out-of-range indices give false instead of throwing.
        if (vehicleIndex < 0 || vehicleIndex >= vehicleCrews.size()) return false;
        VehicleCrewEntry crew = vehicleCrews.get(vehicleIndex);
        // An empty pilot seat forces false on both sides, whatever the synced or live value.
        if (!crew.pilotPresent()) return false;
        if (!serverSide) {
            return clientStrikeReady != null && clientStrikeReady[vehicleIndex] == 1;
        }
        return readLoiter(crew.vehicleEntityId());
    }

    /** 武装 toggle 当前态。 */
    public boolean isStrikeActive(int vehicleIndex) {
        if (vehicleIndex < 0 || vehicleIndex >= vehicleCrews.size()) return false;
        // Unlike isStrikeReady, no seat check is made here.
        if (!serverSide) {
            return clientStrikeActive != null && clientStrikeActive[vehicleIndex] == 1;
        }
        return readMissionFlag(vehicleCrews.get(vehicleIndex).vehicleEntityId(), "MyOrderlinessStrike");
    }

    /** 扫描 toggle 当前态（同 {@link #isStrikeActive}）。 */
    public boolean isScanActive(int vehicleIndex) {
        if (vehicleIndex < 0 || vehicleIndex >= vehicleCrews.size()) return false;
        if (!serverSide) {
            return clientScanActive != null && clientScanActive[vehicleIndex] == 1;
        }
        return readMissionFlag(vehicleCrews.get(vehicleIndex).vehicleEntityId(), "MyOrderlinessScan");
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<VehicleCrewEntry> getVehicleCrews() {
        return vehicleCrews;
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player player, int slot) {
        // No item slots exist, so shift-click transfer never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // The server polls this and closes the menu on false; the main hand is tried first, then
        // the off hand, so a permit in either hand keeps it open.
        if (!player.isAlive()) return false;
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof VehiclePermitItem)) {
            stack = player.getItemInHand(InteractionHand.OFF_HAND);
        }
        return stack.getItem() instanceof VehiclePermitItem;
    }
}
