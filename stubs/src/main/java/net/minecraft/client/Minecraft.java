// Stand-in for Minecraft's client: the single client instance with its player, level, screen, options, keys, sounds and a task queue, for running the mod without the game.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    // The game's flag for macOS, passed along to GL clears; never true here.
    public static final boolean f_91002_ = false;

    private static Minecraft instance;

    // game directory, options, level, player, open screen
    public final File f_91069_;
    public final Options f_91066_ = new Options();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final Gui f_91065_;
    public final ParticleEngine f_91061_ = new ParticleEngine();

    // Drawing collaborators, owned by the render stand-ins; the launcher fills them in.
    public GameRenderer f_91063_;
    public Window window = new Window(854, 480);
    public RenderTarget mainRenderTarget;
    public RenderBuffers renderBuffers;
    public TextureManager textureManager;
    public ResourceManager resourceManager;
    public EntityRenderDispatcher entityRenderDispatcher;
    public BlockRenderDispatcher blockRenderer;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public ItemRenderer itemRenderer;
    public EntityModelSet entityModels;

    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private InputType lastInputType = InputType.NONE;
    private boolean windowActive = true;
    private float frameTime;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private long told;
    private Thread thread = Thread.currentThread();

    // Creates the client and makes it the one m_91087_ returns.
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    // --- client thread tasks ---

    // Runs at once on the client thread, otherwise queued for the next drain.
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tell(task);
    }

    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            told++;
        }
    }

    // How many tasks were ever queued (the launcher waits for a reply from another thread to arrive).
    public long told() {
        synchronized (tasks) {
            return told;
        }
    }

    // Runs every queued task; the launcher calls it each client tick.
    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    // One client tick without the tick events: queued tasks, the open screen, sounds and particles.
    public void tick() {
        runTasks();
        if (f_91080_ != null) f_91080_.m_86600_();
        boolean paused = m_91104_();
        f_91065_.tick(paused);
        musicManager.tick();
        soundManager.tick(paused);
        f_91061_.tick();
    }

    // --- screens ---

    // setScreen: Forge may swap or cancel the opening; the old screen is removed, the new one laid out
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && old != screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
            System.out.println("[screen] closed " + Screen.describe(old));
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, m_91268_().m_85445_(), m_91268_().m_85446_());
            if (screen != old) System.out.println("[screen] opened " + Screen.describe(screen));
        }
    }

    // pauseGame: opens the pause menu unless a screen is already open
    public void m_91358_(boolean menuless) {
        if (f_91080_ == null) m_91152_(new PauseScreen(!menuless));
    }

    // isPaused: single player with a pausing screen open
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_() && f_91073_ != null;
    }

    // --- state ---

    public boolean m_91302_() {
        return windowActive;
    }

    public float m_91296_() {
        return frameTime;
    }

    public InputType m_264529_() {
        return lastInputType;
    }

    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    // Glowing when the entity says so (the spectator outline key is not modelled).
    public boolean m_91314_(Entity entity) {
        return entity.m_142038_();
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    // --- drawing collaborators ---

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }
}
