// Stand-in launcher: one play session of the integrated server (a flat overworld plus the data-pack dimensions) with one single-player player and its client side.
package net.minecraftforge.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;
import io.netty.channel.Channel;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.local.LocalChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

final class Session {
    // The single player's permission level: the host of a single-player world with cheats allowed.
    static final int HOST_PERMISSION = 4;
    private static final BooleanSupplier HAVE_TIME = () -> true;

    private record Message(SimpleChannel channel, byte[] bytes) {
    }

    final Minecraft minecraft;
    final Path worldDir;
    final String playerName;
    MinecraftServer server;
    ServerPlayer player;
    ClientMirror client;
    LocalPlayer localPlayer;
    private ClientPacketListener clientListener;
    private Connection serverEnd;
    private Connection clientEnd;
    // The netty loop the connection's channels run on, as the integrated server's local connection does; packets
    // sent from the game's threads are handed to it (the mod's transport mixin) and queued on the other end there.
    private DefaultEventLoop netty;
    // SimpleChannel messages on their way; the mod may send from its own threads, so the queues are concurrent.
    private final Queue<Message> toServer = new ConcurrentLinkedQueue<>();
    private final Queue<Message> toClient = new ConcurrentLinkedQueue<>();

    Session(Minecraft minecraft, Path worldDir, String playerName) {
        this.minecraft = minecraft;
        this.worldDir = worldDir;
        this.playerName = playerName;
    }

    // --- start and stop ---

    /**
     * Starts the integrated server: loads the world's server config and fires about-to-start before its levels
     * exist, as Forge does; then the levels, the other server events and the player's login, with its connection
     * and client side.
     */
    void start(List<ResourceLocation> dimensions) {
        // As the world opens, the registry names it was saved with (renamed entries remapped) before anything is read.
        WorldSave.loadNames(worldDir);
        server = new MinecraftServer(worldDir, true);
        Recipes.load(server.m_129894_(), Session.class.getClassLoader());
        ConfigFiles.load(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        post(new ServerAboutToStartEvent(server));
        // A world named like a typed seed: the same folder name always makes the same world.
        WorldOptions options = new WorldOptions(worldDir.getFileName().toString().hashCode(), false, false);
        server.addLevel(new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD, options, worldDir.resolve("data")));
        for (ResourceLocation id : dimensions) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (server.m_129880_(key) != null) continue;
            server.addLevel(new ServerLevel(server, key, DimensionType.OVERWORLD, options,
                    WorldSave.levelDir(worldDir, key).resolve("data")));
        }
        for (ServerLevel level : server.m_129785_()) level.setTickErrorHandler(Out::error);
        // The saved world comes back as the levels load: blocks, then entities (loadedFromDisk).
        for (ServerLevel level : server.m_129785_()) WorldSave.loadLevel(level, WorldSave.levelDir(worldDir, level.m_46472_()));
        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
        VanillaCommands.register(dispatcher);
        post(new RegisterCommandsEvent(dispatcher));
        post(new ServerStartedEvent(server));

        login();
    }

    // The game's start: its title screen opens (the client ticking until it is shown), and the world is entered from it.
    void title() {
        Screen title = new net.minecraft.client.gui.screens.TitleScreen();
        minecraft.m_91152_(title);
        while (minecraft.f_91080_ != null && minecraft.f_91080_ != title) clientTick();
        minecraft.m_91152_(null);
    }

    private void login() {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A player who played this world before comes back where and as it left.
        net.minecraft.nbt.CompoundTag saved = WorldSave.playerTag(worldDir, id);
        ServerLevel start = WorldSave.playerLevel(server, saved);
        player = new ServerPlayer(server, start, new GameProfile(id, playerName));
        placeAtSpawn(player);
        if (saved != null) WorldSave.loadPlayer(player, saved);

        // The two ends of the player's connection, in one process.
        serverEnd = new Connection(PacketFlow.SERVERBOUND);
        clientEnd = new Connection(PacketFlow.CLIENTBOUND);
        Connection.pair(serverEnd, clientEnd);
        netty = new DefaultEventLoop(new DefaultThreadFactory("Netty Local Client IO", true));
        serverEnd.setChannel(channel(netty));
        clientEnd.setChannel(channel(netty));
        new ServerGamePacketListenerImpl(server, serverEnd, player);
        clientListener = new ClientPacketListener(clientEnd);
        if ((Object) clientListener instanceof PacketListener listener) clientEnd.m_129505_(listener);
        for (SimpleChannel channel : NetworkRegistry.channels().values()) channel.setTransport(this::outbound);

        server.m_6846_().add(player);
        start.m_7967_(player);
        post(new PlayerEvent.PlayerLoggedInEvent(player));

        minecraft.setConnection(clientListener);
        showLevel();
        post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        settle();
    }

    /**
     * The death screen's Respawn, as the game's player list does it: a new player entity for the same profile
     * (and game mode) at the world spawn takes over the connection, after Forge's Clone event (wasDeath) and
     * before its PlayerRespawnEvent. The client then shows the new player.
     */
    void respawn() {
        ServerPlayer old = player;
        ServerLevel overworld = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, overworld, old.m_36316_());
        placeAtSpawn(fresh);
        fresh.f_8941_.m_143473_(old.f_8941_.m_9290_());
        fresh.f_8906_ = old.f_8906_;
        fresh.f_8906_.f_9743_ = fresh;
        server.m_6846_().remove(old);
        old.m_284548_().removeEntity(old);
        post(new PlayerEvent.Clone(fresh, old, true));
        server.m_6846_().add(fresh);
        overworld.m_7967_(fresh);
        player = fresh;
        post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        showLevel();
    }

    // On the ground at the world spawn, in the middle of its block.
    private void placeAtSpawn(ServerPlayer player) {
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        int ground = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_());
        player.m_7678_(spawn.m_123341_() + 0.5D, Math.max(ground, spawn.m_123342_()), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
    }

    // Logs the player out, stops the server and fires ServerStoppedEvent; the client is left without a level.
    void stop() {
        settle();
        if (localPlayer != null) post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        Out.guarded(() -> minecraft.m_91152_(null));
        if (client != null) Out.guarded(client::clear);
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        minecraft.setConnection(null);
        if (player != null) {
            post(new PlayerEvent.PlayerLoggedOutEvent(player));
            Out.guarded(() -> WorldSave.savePlayer(player, worldDir));
            server.m_6846_().remove(player);
            Out.guarded(() -> player.m_284548_().removeEntity(player));
        }
        for (SimpleChannel channel : NetworkRegistry.channels().values()) channel.setTransport(null);
        toServer.clear();
        toClient.clear();
        if (netty != null) {
            serverEnd.setChannel(null);
            clientEnd.setChannel(null);
            netty.shutdownGracefully(0L, 0L, TimeUnit.MILLISECONDS);
        }
        // The server saves its levels (and their saved data), then closes them.
        Out.guarded(() -> WorldSave.saveAll(server));
        for (ServerLevel level : server.m_129785_()) Out.guarded(() -> WorldSave.unload(level));
        server.stop();
        post(new ServerStoppedEvent(server));
    }

    // --- ticking ---

    // One server tick: the Forge tick events around the server's own tick and each level's. A paused
    // single-player game (a pausing screen open) does not tick its integrated server.
    void serverTick() {
        if (minecraft.m_91104_()) return;
        deliverToServer();
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, HAVE_TIME, server));
        Out.guarded(server::tick);
        for (ServerLevel level : server.m_129785_()) {
            post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, HAVE_TIME));
            Out.guarded(level::tick);
            post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, HAVE_TIME));
        }
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, HAVE_TIME, server));
    }

    // One client tick (50 ms on the game's clock): packets, the game's client tick, the local player's update and one drawn frame.
    void clientTick() {
        net.minecraft.Util.advance(50L);
        deliverToClient();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        Out.guarded(minecraft::tick);
        if (client != null && client.shown() != level()) showLevel();
        LocalPlayer local = minecraft.f_91074_;
        if (local != null) {
            Out.guarded(client::sync);
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, local));
            post(new MovementInputUpdateEvent(local, local.f_108618_));
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, local));
        }
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 1.0F));
        if (client != null) Out.guarded(this::placeCamera);
        if (client != null) Out.guarded(this::computeView);
        if (client != null) client.renderEntities(minecraft, 1.0F);
        drawGui(minecraft);
        post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 1.0F));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // The frame's camera, set up at the camera entity in the chosen view, as the game renderer does each frame.
    private void placeCamera() {
        Entity viewer = minecraft.m_91288_();
        if (minecraft.f_91063_ == null || minecraft.f_91073_ == null || viewer == null) return;
        net.minecraft.client.CameraType view = minecraft.f_91066_.m_92176_();
        minecraft.f_91063_.m_109153_().setup(minecraft.f_91073_, viewer, !view.m_90612_(),
                view == net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 1.0F);
    }

    // The frame's view after Forge's viewport events: camera yaw, pitch and roll and the field of view (`.look` prints it).
    float viewYaw, viewPitch, viewRoll;
    double viewFov;

    // The frame's camera angles and field of view, as the game renderer asks Forge for them each frame.
    private void computeView() {
        Entity viewer = minecraft.m_91288_();
        if (minecraft.f_91063_ == null || minecraft.f_91073_ == null || viewer == null) return;
        net.minecraft.client.Camera camera = minecraft.f_91063_.m_109153_();
        var angles = new net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles(minecraft.f_91063_, camera,
                1.0D, viewer.m_146908_(), viewer.m_146909_(), 0.0F);
        post(angles);
        var fov = new net.minecraftforge.client.event.ViewportEvent.ComputeFov(minecraft.f_91063_, camera, 1.0D,
                minecraft.f_91066_.fov, true);
        post(fov);
        viewYaw = angles.getYaw();
        viewPitch = angles.getPitch();
        viewRoll = angles.getRoll();
        viewFov = fov.getFOV();
    }

    /**
     * One frame of the HUD (its overlays) and the open screen, each between Forge's render events, drawn into a
     * recording GuiGraphics; what the render events fill is noted there like the overlays' fills.
     */
    static GuiGraphics drawGui(Minecraft minecraft) {
        GuiGraphics graphics = new GuiGraphics(minecraft, null);
        float partial = 1.0F;
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        int from = graphics.fills().size();
        boolean hidden = post(new RenderGuiEvent.Pre(graphics, partial));
        graphics.noteFills("RenderGuiEvent.Pre", from, width, height);
        if (!hidden) {
            Out.guarded(() -> minecraft.f_91065_.render(graphics, partial));
            from = graphics.fills().size();
            post(new RenderGuiEvent.Post(graphics, partial));
            graphics.noteFills("RenderGuiEvent.Post", from, width, height);
        }
        Screen screen = minecraft.f_91080_;
        if (screen != null && !post(new ScreenEvent.Render.Pre(screen, graphics, 0, 0, partial))) {
            Out.guarded(() -> screen.m_88315_(graphics, 0, 0, partial));
            from = graphics.fills().size();
            post(new ScreenEvent.Render.Post(screen, graphics, 0, 0, partial));
            graphics.noteFills("ScreenEvent.Render.Post", from, width, height);
        }
        return graphics;
    }

    // The client shows the player's level (again when the player has moved to another one), with a new client player.
    private void showLevel() {
        if (client != null) Out.guarded(client::clear);
        client = new ClientMirror(minecraft, clientListener, player);
        localPlayer = client.player;
        minecraft.f_91073_ = client.level;
        minecraft.f_91074_ = localPlayer;
    }

    // Delivers whatever is on its way between the sides until both sides are quiet (or a bound is hit).
    void settle() {
        for (int round = 0; round < 64; round++) {
            drainNetty();
            boolean quiet = toServer.isEmpty() && toClient.isEmpty()
                    && (serverEnd == null || serverEnd.pending() == 0) && (clientEnd == null || clientEnd.pending() == 0);
            if (quiet) return;
            deliverToServer();
            deliverToClient();
        }
    }

    // --- the transport between the sides ---

    private void outbound(SimpleChannel.Outbound out) {
        if (out.direction() == NetworkDirection.PLAY_TO_SERVER) {
            toServer.add(new Message(out.channel(), out.bytes()));
        } else if (out.target() == null || player != null && out.target().players(server).contains(player)) {
            toClient.add(new Message(out.channel(), out.bytes()));
        }
    }

    // A channel on the loop, for one end of the connection.
    private static Channel channel(DefaultEventLoop loop) {
        Channel channel = new LocalChannel();
        loop.register(channel).syncUninterruptibly();
        return channel;
    }

    // Waits until the loop has run what was handed to it, so sent packets are queued before they are delivered.
    private void drainNetty() {
        if (netty != null && !netty.isShuttingDown()) netty.submit(() -> { }).syncUninterruptibly();
    }

    private void deliverToServer() {
        drainNetty();
        Out.guarded(server::runTasks);
        Message message;
        while ((message = toServer.poll()) != null) {
            Message m = message;
            Out.guarded(() -> m.channel().receive(m.bytes(), NetworkDirection.PLAY_TO_SERVER, player, server));
        }
        if (serverEnd != null) Out.guarded(serverEnd::m_129483_);
    }

    private void deliverToClient() {
        drainNetty();
        Message message;
        while ((message = toClient.poll()) != null) {
            Message m = message;
            Out.guarded(() -> m.channel().receive(m.bytes(), NetworkDirection.PLAY_TO_CLIENT, null, minecraft::execute));
        }
        if (clientEnd != null) Out.guarded(clientEnd::m_129483_);
        Out.guarded(minecraft::runTasks);
    }

    // --- helpers ---

    // The level the player is in now (it may have changed dimension).
    ServerLevel level() {
        return player.m_284548_();
    }

    Entity entity(int id) {
        Entity found = level().m_6815_(id);
        if (found != null) return found;
        for (ServerLevel level : server.m_129785_()) {
            found = level.m_6815_(id);
            if (found != null) return found;
        }
        return null;
    }

    List<Entity> around(double radius) {
        List<Entity> found = new ArrayList<>(level().m_6249_(null, player.m_20191_().m_82400_(radius),
                entity -> entity.m_20280_(player) <= radius * radius));
        found.sort((a, b) -> Integer.compare(a.m_19879_(), b.m_19879_()));
        return found;
    }

    // Posts on the game bus; a handler's exception is printed by the bus's handler and the rest still run.
    static boolean post(net.minecraftforge.eventbus.api.Event event) {
        return ModLoader.post(MinecraftForge.EVENT_BUS, event);
    }
}
