// Stand-in for NeoForge's FMLEnvironment: this host is a production server.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static boolean isProduction() {
        return true;
    }
}
