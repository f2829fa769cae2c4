// Stand-in for Superb Warfare (com.atsuishio.superbwarfare): only the members the mod calls, written from its calls.
package com.atsuishio.superbwarfare.data.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.VehicleType;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import net.minecraft.world.phys.Vec3;

public class DefaultVehicleData {
    private EngineType engineType = EngineType.EMPTY;
    private VehicleType type;
    private double gravity = 0.04;
    private boolean keepChunkLoaded;
    private final JsonObject engineInfo = new JsonObject();
    private final List<OBBInfo> obb = new ArrayList<>();
    private final List<Vec3> terrainCompat = new ArrayList<>();
    private final List<SeatInfo> seats = new ArrayList<>();
    private float maxHealth = 50, upStep = 0.5F;
    private int maxEnergy, containerSize;
    private Vec3 turretPos = Vec3.ZERO;
    private float turretMinYaw = -180, turretMaxYaw = 180, turretMinPitch = -90, turretMaxPitch = 90, turretTurnXSpeed, turretTurnYSpeed;
    private float weaponMinYaw = -180, weaponMaxYaw = 180, weaponMinPitch = -90, weaponMaxPitch = 90, weaponXSpeed, weaponYSpeed;
    private int turretControllerIndex = -1, weaponStationControllerIndex = -1;
    @SerializedName(value = "Weapons", alternate = "weapons")
    private final Map<String, JsonObject> weapons = new LinkedHashMap<>();

    public EngineType getEngineType() { return engineType; }

    public VehicleType getType() { return type; }

    public double getGravity() { return gravity; }

    public boolean getKeepChunkLoaded() { return keepChunkLoaded; }

    public JsonObject getEngineInfo() { return engineInfo; }

    public List<OBBInfo> getObb() { return obb; }

    public List<Vec3> getTerrainCompat() { return terrainCompat; }

    public List<SeatInfo> getSeats() { return seats; }

    public float getMaxHealth() { return maxHealth; }

    public float getUpStep() { return upStep; }

    public int getMaxEnergy() { return maxEnergy; }

    public int getContainerSize() { return containerSize; }

    public Vec3 getTurretPos() { return turretPos; }

    public float getTurretMinYaw() { return turretMinYaw; }

    public float getTurretMaxYaw() { return turretMaxYaw; }

    public float getTurretMinPitch() { return turretMinPitch; }

    public float getTurretMaxPitch() { return turretMaxPitch; }

    public float getTurretTurnXSpeed() { return turretTurnXSpeed; }

    public float getTurretTurnYSpeed() { return turretTurnYSpeed; }

    public float getWeaponMinYaw() { return weaponMinYaw; }

    public float getWeaponMaxYaw() { return weaponMaxYaw; }

    public float getWeaponMinPitch() { return weaponMinPitch; }

    public float getWeaponMaxPitch() { return weaponMaxPitch; }

    public float getWeaponXSpeed() { return weaponXSpeed; }

    public float getWeaponYSpeed() { return weaponYSpeed; }

    public int getTurretControllerIndex() { return turretControllerIndex; }

    public int getWeaponStationControllerIndex() { return weaponStationControllerIndex; }

    /** The properties of a named weapon (GunProp names as keys), or null. */
    public JsonObject getWeapon(String name) { return weapons.get(name); }
}
