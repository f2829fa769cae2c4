/*
 * Flies the vehicle each tick by setting its yaw, pitch, roll and power directly from a
 * destination and an optional aim vector. Navigation through navigateTo or navigateThrough plus
 * tick keeps a target until arrival, then holds the reached spot. Combat calls drop navigation and
 * steer straight to the given point. Movement passes through steer, where FlightObstacleAvoidance
 * may replace the waypoint and scale the speed, then through control, which turns the wanted
 * horizontal and vertical acceleration into attitude and power. sync copies the current navigation
 * target to an AirForceEntity passenger.
 */
package com.lorrovia.myorderliness.common.api.entity.helper.helicopter;

import com.lorrovia.myorderliness.common.api.entity.AirForceEntity;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightObstacleAvoidance;
import com.lorrovia.myorderliness.common.api.entity.helper.air.FlightVehicleProfile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Helicopter flight servo. The SBW vehicle is given collective, pitch, roll and
 * yaw inputs directly.
 */
public class HelicopterController{
    /**
     * Power bounds are divided by the vehicle's lift, so a stronger rotor gets a proportionally
     * smaller power range.
     */
    public static final float POWER_MAX=0.16f,POWER_MIN=0.03f,MAX_AIM_PITCH=40f;
    private final VehicleEntity vehicle;private final FlightObstacleAvoidance avoidance;private Vec3 target,hold;private boolean arrived,flyThrough,avoiding;
    private double arrivalRadius;private Vec3 reached;
    public HelicopterController(Entity e){if(e instanceof VehicleEntity v){vehicle=v;avoidance=new FlightObstacleAvoidance(v);}else throw new IllegalArgumentException("Expected a vehicle");}
    public void navigateTo(BlockPos p){navigateTo(Vec3.atCenterOf(p));}
    public void navigateTo(Vec3 p){ navigate(p,false); }
    /** Fly over an intermediate node; do not hover merely because it is close. */
    public void navigateThrough(Vec3 p){ navigate(p,true); }
    /**
     * The same point in the same mode (within 0.1 block, 0.01 squared) is ignored, even just after
     * arrival, so repeated calls do not reset avoidance or arrival.
     */
    private void navigate(Vec3 p,boolean through){Vec3 last=target!=null?target:arrived?reached:null;if(last!=null&&last.distanceToSqr(p)<.01&&flyThrough==through)return;target=p;flyThrough=through;arrived=false;hold=null;avoidance.reset();
        // The arrival radius is at least 6 blocks and grows with vehicle size.
        arrivalRadius=Math.max(6,FlightVehicleProfile.radius(vehicle)+3);}
    public boolean hasArrived(){return arrived;}public boolean isAvoiding(){return avoiding;}public Vec3 target(){return target;}
    public void stop(){target=null;hold=vehicle.position();arrived=false;avoidance.reset();sync(null);holdPosition();}
    /**
     * Fly-through nodes use a radius of at least 12 blocks and an 8-block vertical band, against 5
     * for a normal stop.
     */
    public void tick(){ if(target==null){holdPosition();return;} Vec3 dest=avoidance.safeDestination(target),d=dest.subtract(vehicle.position()); double radius=flyThrough?Math.max(12,arrivalRadius):arrivalRadius;
        // A normal stop also needs a clear path to the destination and horizontal speed under 0.8,
        // so it does not count as arrived while still sliding past.
        if(d.horizontalDistance()<radius&&Math.abs(d.y)<(flyThrough?8:5)&&avoidance.clear(vehicle.position(),dest,.4)&&(flyThrough||vehicle.getDeltaMovement().horizontalDistance()<.8)){arrived=true;reached=target;target=null;sync(null);hold=vehicle.position();if(!flyThrough)holdPosition();return;}
        sync(target); steer(dest,null,FlightVehicleProfile.cruiseSpeed(vehicle),!flyThrough); }
    public void holdPosition(){ if(hold==null)hold=vehicle.position(); steer(hold,null,.65,true); }
    public void hoverAim(Vec3 aim){ if(hold==null)hold=vehicle.position(); steer(hold,aim,.6,true); }
    /** Project a waypoint 24 blocks along the aim axis at the given altitude. */
    public void driveAim(Vec3 aim,double altitude){ Vec3 h=aim.multiply(1,0,1).normalize(); steer(new Vec3(vehicle.getX()+h.x*24,altitude,
            vehicle.getZ()+h.z*24),aim,.8,false); }
    /** Steers straight to a combat station, dropping any navigation target. */
    public void combatMove(Vec3 point,Vec3 aim,double speed){ target=null;hold=null;sync(null); steer(point,aim,speed,true);}
    public void combatWithdraw(Vec3 point,Vec3 facing,double speed){ target=null;hold=null;sync(null); steer(point,facing,speed,true,false);}
    public void descendAt(Vec3 p,double y){ control(new Vec3(p.x,Math.max(y-.3,vehicle.getY()-4),p.z),null,.35,true); }
    private void steer(Vec3 dest,Vec3 aim,double maxSpeed,boolean slow){ steer(dest,aim,maxSpeed,slow,true); }
    private void steer(Vec3 dest,Vec3 aim,double maxSpeed,boolean slow,boolean aimPitch){
        if(!FlightVehicleProfile.canControl(vehicle)){clearInputs();return;}
        // While avoiding, the aim is dropped and slow approach is forced so the avoidance waypoint
        // dictates heading.
        FlightObstacleAvoidance.Route r=avoidance.route(dest);avoiding=r.avoiding();control(r.waypoint(),avoiding?null:aim,maxSpeed*r.speedScale(),slow||avoiding,aimPitch);
    }
    private void control(Vec3 dest,Vec3 aim,double maxSpeed,boolean slow){ control(dest,aim,maxSpeed,slow,true); }
    private void control(Vec3 dest,Vec3 aim,double maxSpeed,boolean slow,boolean aimPitch){
        if(!FlightVehicleProfile.canControl(vehicle)){clearInputs();return;}
        ensureEngineRunning();clearInputs();
        Vec3 delta=dest.subtract(vehicle.position()),vel=vehicle.getDeltaMovement();double hd=delta.horizontalDistance();
        // Slow mode eases speed with distance. Example: 20 blocks gives sqrt(0.9) ≈ 0.95, and
        // within 1.5 blocks speed is capped at 0.12 per block left.
        double speed=slow?Math.min(maxSpeed,Math.sqrt(Math.max(0,hd)*.045)):maxSpeed;if(hd<1.5)speed=Math.min(speed,hd*.12);
        // Horizontal acceleration is 13% of the velocity error, capped at 0.04 per tick.
        Vec3 wanted=delta.multiply(1,0,1).normalize().scale(speed),accel=wanted.subtract(vel.multiply(1,0,1)).scale(.13);
        if(accel.length()>.04)accel=accel.normalize().scale(.04);double wantedY=Mth.clamp(delta.y*.09,-.48,.65);
        // Vertical thrust offsets gravity, damps vertical speed and chases the wanted climb rate,
        // clamped to 0.025 to 0.115.
        double verticalAccel=Mth.clamp(vehicle.computed().getGravity()+.05*vel.y+(wantedY-vel.y)*.12,.025,.115);
        Vec3 facing=aim!=null?aim:hd>2?delta:vehicle.getViewVector(1f);
        // Yaw follows the aim, else the travel direction when more than 2 blocks away, else the
        // current view. The turn rate is the YawSpeed parameter times 3, clamped to 1 to 5 degrees
        // per tick.
        vehicle.setYRot(Mth.approachDegrees(vehicle.getYRot(),(float)Math.toDegrees(Math.atan2(-facing.x,facing.z)),
                (float)Mth.clamp(FlightVehicleProfile.parameter(vehicle,"YawSpeed",1)*3,1,5)));
        double yaw=Math.toRadians(vehicle.getYRot());Vec3 forward=new Vec3(-Math.sin(yaw),0,Math.cos(yaw)),right=new Vec3(-Math.cos(yaw),0,-Math.sin(yaw));
        // Pitch and roll are the tilt angles that point thrust along the wanted horizontal
        // acceleration.
        float pitch=(float)Math.toDegrees(Math.atan2(accel.dot(forward),verticalAccel));float roll=(float)Math.toDegrees(Math.atan2(accel.dot(right),verticalAccel));
        // With aim pitch on, the nose is pitched to the aim vector instead; downward aim gives
        // positive pitch.
        if(aim!=null&&aimPitch)pitch=(float)Math.toDegrees(Math.atan2(-aim.y,Math.max(1e-3,aim.horizontalDistance())));
        double clampPitch=Math.min(MAX_AIM_PITCH,FlightVehicleProfile.parameter(vehicle,"ClampPitch",514));
        double clampRoll=Math.min(27,FlightVehicleProfile.parameter(vehicle,"ClampRoll",514));
        pitch=Mth.clamp(pitch,(float)-clampPitch,(float)clampPitch);roll=Mth.clamp(roll,(float)-clampRoll,(float)clampRoll);
        vehicle.setXRot(Mth.approachDegrees(vehicle.getXRot(),pitch,(float)Mth.clamp(FlightVehicleProfile.parameter(vehicle,"PitchSpeed",1)*(aim!=null?3.6:1.8),.6,aim!=null?4:3)));
        vehicle.setRoll(Mth.approachDegrees(vehicle.getRoll(),roll,1.6f));vehicle.setHoverMode(aim!=null);
        // Tilting reduces vertical lift by the cosines of pitch and roll, and that loss is
        // compensated down to a floor factor of 0.35.
        double pitchFactor=Math.max(.35,Math.cos(Math.toRadians(vehicle.getXRot()))*Math.cos(Math.toRadians(vehicle.getRoll())));double lift=FlightVehicleProfile.lift(vehicle);
        // Power is the needed vertical acceleration divided by 0.66·lift·tilt factor, then clamped
        // to the lift-scaled bounds.
        vehicle.setPower((float)Mth.clamp(verticalAccel/(.66*lift*pitchFactor),POWER_MIN/lift,POWER_MAX/lift));
    }
    /** Power needed to reach the desired vertical speed at the given pitch. */
    public static float calcPower(VehicleEntity h,double desiredVy,double pitchDegrees){double cp=Math.max(.35,Math.cos(Math.toRadians(pitchDegrees))*Math.cos(Math.toRadians(h.getRoll())));double lift=FlightVehicleProfile.lift(h);
        // Uses the same vertical-thrust formula as control, but for a given pitch and the current
        // roll.
        return (float)Mth.clamp((h.computed().getGravity()+.05*h.getDeltaMovement().y+(desiredVy-h.getDeltaMovement().y)*.12)/(.66*lift*cp),POWER_MIN/lift,POWER_MAX/lift);
    }
    /**
     * Navigation targets are sent as block positions, and null clears the passenger's target.
     */
    private void sync(Vec3 p){if(vehicle.getFirstPassenger() instanceof AirForceEntity m)m.syncNavTarget(p==null?null:BlockPos.containing(p));}
    private void ensureEngineRunning(){vehicle.setEngineStart(true);vehicle.setEngineStartOver(true);}
    /**
     * Resets mouse and key inputs every control tick so only the attitude and power set here move
     * the vehicle.
     */
    private void clearInputs() {
        vehicle.getEntityData().set(VehicleEntity.MOUSE_SPEED_X, 0.0F);
        vehicle.getEntityData().set(VehicleEntity.MOUSE_SPEED_Y, 0.0F);
        vehicle.getEntityData().set(VehicleEntity.FORWARD_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.DOWN_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.BACK_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.LEFT_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.RIGHT_INPUT_DOWN, false);
        vehicle.getEntityData().set(VehicleEntity.UP_INPUT_DOWN, false);
        vehicle.setDeltaRot(0.0F);
    }
    public static void setHoverOn(VehicleEntity h){h.setHoverMode(true);}public static void setHoverOff(VehicleEntity h){h.setHoverMode(false);}
}
