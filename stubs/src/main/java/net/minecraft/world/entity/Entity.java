// Stand-in for the game server's Entity: a position and a facing (yaw and pitch in degrees, the
// game's convention: yaw 0 faces +Z, yaw 90 faces -X, pitch 90 looks down).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private volatile Vec3 position = new Vec3(0, 64, 0);
    private volatile float yaw;
    private volatile float pitch;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public void teleportTo(double x, double y, double z, float yaw, float pitch) {
        this.position = new Vec3(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getEyeHeight() {
        return 1.62f;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public Vec3 getLookAngle() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new Vec3(-Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }
}
