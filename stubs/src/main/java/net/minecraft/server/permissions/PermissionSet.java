// Stand-in for the game's permission set: what a command source at some level may do.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel required && level >= required.level().id();
    }
}
