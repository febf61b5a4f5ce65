// Stand-in for Minecraft's MinecraftServer: holds the levels, player list, commands and tick count, and runs tasks on its game thread, for running the mod without the game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path worldDir;
    private final boolean singleplayer;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipes = new RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<Runnable> tickListeners = new ArrayList<>();
    private volatile Thread gameThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;
    private boolean spawningAnimals = true;

    public MinecraftServer(Path worldDir, boolean singleplayer) {
        this.worldDir = worldDir;
        this.singleplayer = singleplayer;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    // overworld: the overworld key's level, else the first added
    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        return overworld != null || levels.isEmpty() ? overworld : levels.values().iterator().next();
    }

    // getAllLevels
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    // getLevel: null when there is no such dimension
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    // isSingleplayer
    public boolean m_129792_() {
        return singleplayer;
    }

    // getWorldPath: a folder of the world save
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    // getRecipeManager
    public RecipeManager m_129894_() {
        return recipes;
    }

    // getTickCount
    public int m_129921_() {
        return tickCount;
    }

    // isRunning
    public boolean m_130010_() {
        return running;
    }

    public void stop() {
        running = false;
    }

    // getPlayerList
    public PlayerList m_6846_() {
        return playerList;
    }

    // getPlayerCount
    public int m_7416_() {
        return playerList.m_11309_();
    }

    // isSpawningAnimals
    public boolean m_6998_() {
        return spawningAnimals;
    }

    // getCommands
    public Commands m_129892_() {
        return commands;
    }

    // isSameThread
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    // runs at once on the game thread, else queues for the next tick
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    // runs every queued task, in order
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
    }

    // counts one more tick, nothing else
    public void nextTick() {
        tickCount++;
    }

    // one server tick: queued tasks, the count, then the tick listeners
    public void tick() {
        runTasks();
        tickCount++;
        for (Runnable listener : List.copyOf(tickListeners)) listener.run();
    }

    @Override
    public void m_213846_(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }
}
