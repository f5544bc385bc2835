// Stand-in for the game server: a real server thread that runs queued tasks in order, and the
// player list.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList players = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public MinecraftServer() {
        thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    private void loop() {
        while (running || !tasks.isEmpty()) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                System.err.println("Server task failed: " + e);
            }
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    /** Runs what is queued, then ends the server thread. */
    public void halt() {
        execute(() -> running = false);
    }
}
