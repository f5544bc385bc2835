// Stand-in for the voice chat mod's plugin API: a position in the world.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
