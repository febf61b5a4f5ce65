// Stand-in launcher: Forge's part of starting the game: constructs the @Mod class, subscribes its classes and fires the loading and client registration events.
package net.minecraftforge.standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.GameData;

/**
 * Holds the client object, the mod instance, the client resource manager and the client and server
 * packs that the mod's pack finders supplied, all built by one load call. Each step is posted or
 * guarded, so a mod's exception is printed and loading goes on, whereas Forge collects such errors
 * and stops at its loading error screen.
 */
final class ModLoader {
    final ClassLoader loader;
    final Minecraft minecraft;
    Object mod;
    ResourceManager clientResources;
    final List<Pack> clientPacks = new ArrayList<>();
    final List<Pack> serverPacks = new ArrayList<>();

    private ModLoader(ClassLoader loader, Minecraft minecraft) {
        this.loader = loader;
        this.minecraft = minecraft;
    }

    /**
     * Loads the mod as Forge does on a client: the client object first (client code may ask for it while the
     * mod constructs), then the mod, its subscribers, the registries, attributes, creative tabs, setup, the
     * client registration events and the first resource load.
     */
    static ModLoader load(ClassLoader loader, Path gameDir, String modId, String modPackage) throws Exception {
        installErrorPrinting(MinecraftForge.EVENT_BUS);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        installErrorPrinting(modBus);

        ModLoader forge = new ModLoader(loader, client(gameDir));
        ModScan scan = ModScan.scan(loader, modPackage, modId);

        // 1. the @Mod class, constructed while its namespace is the active one
        ModLoadingContext.get().setActiveNamespace(modId);
        forge.mod = scan.modClass.getDeclaredConstructor().newInstance();

        // 2. every @Mod.EventBusSubscriber class on its bus; client and server share this process, so all sides
        for (Class<?> subscriber : scan.subscribers) {
            Mod.EventBusSubscriber on = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            Out.guarded(() -> on.bus().bus().get().register(subscriber));
        }
        ConfigFiles.load(ModConfig.Type.COMMON, gameDir.resolve("config"));
        ConfigFiles.load(ModConfig.Type.CLIENT, gameDir.resolve("config"));

        // 3. registries, attributes, creative tabs, setup
        GameData.postRegisterEvents(modBus);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        post(modBus, new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        for (var tab : CreativeModeTabs.keys()) post(modBus, new BuildCreativeModeTabContentsEvent(tab));
        post(modBus, new FMLCommonSetupEvent());
        post(modBus, new FMLClientSetupEvent());
        forge.clientRegistration(modBus);
        return forge;
    }

    // The client object with its drawing collaborators (they draw nothing).
    private static Minecraft client(Path gameDir) {
        Minecraft minecraft = new Minecraft(gameDir.toFile());
        minecraft.mainRenderTarget = new TextureTarget(minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(),
                true, Minecraft.f_91002_);
        minecraft.renderBuffers = new RenderBuffers();
        minecraft.textureManager = new TextureManager();
        minecraft.f_91063_ = new GameRenderer(new Camera());
        minecraft.entityModels = new EntityModelSet();
        minecraft.itemRenderer = new ItemRenderer();
        minecraft.blockRenderer = new BlockRenderDispatcher();
        minecraft.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        minecraft.entityRenderDispatcher = new EntityRenderDispatcher();
        return minecraft;
    }

    // Key mappings, HUD overlays, pack finders and reload listeners, then the first resource load.
    private void clientRegistration(IEventBus modBus) {
        post(modBus, new RegisterKeyMappingsEvent(minecraft.f_91066_));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        post(modBus, overlays);
        if (minecraft.f_91065_ instanceof ForgeGui gui) gui.setOverlays(overlays.ordered());

        List<RepositorySource> clientSources = new ArrayList<>();
        List<RepositorySource> serverSources = new ArrayList<>();
        post(modBus, new AddPackFindersEvent(PackType.CLIENT_RESOURCES, clientSources::add));
        post(modBus, new AddPackFindersEvent(PackType.SERVER_DATA, serverSources::add));
        for (RepositorySource source : clientSources) Out.guarded(() -> source.m_7686_(clientPacks::add));
        for (RepositorySource source : serverSources) Out.guarded(() -> source.m_7686_(serverPacks::add));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        post(modBus, reload);

        // The first resource load: the mod's own resources, with the required packs on top.
        List<PackResources> packs = new ArrayList<>();
        PackResources own = ownResources();
        if (own != null) packs.add(own);
        for (Pack pack : clientPacks) if (pack.m_10449_()) Out.guarded(() -> packs.add(pack.m_10445_()));
        // The game's own built-in resources are not among these packs, unlike the real client,
        // whose resource manager always holds the vanilla pack beneath the mod's.
        clientResources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        minecraft.resourceManager = clientResources;
        post(modBus, new RegisterShadersEvent(clientResources));
        renderers(modBus);
        for (PreparableReloadListener listener : reload.listeners())
            Out.guarded(() -> PreparableReloadListener.reloadNow(listener, clientResources));
        post(modBus, new SoundEngineLoadEvent());
    }

    // Builds every entity and block-entity renderer (vanilla ones the mod asks for, then the mod's), then AddLayers;
    // then joins the items' own renderers.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderers(IEventBus modBus) {
        EntityRenderersEvent.RegisterRenderers registering = new EntityRenderersEvent.RegisterRenderers();
        post(modBus, registering);
        EntityRenderDispatcher entities = minecraft.entityRenderDispatcher;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(entities, minecraft.itemRenderer,
                minecraft.blockRenderer, minecraft.entityModels);
        Map<EntityType<?>, EntityRenderer<?>> built = new LinkedHashMap<>();
        // Of vanilla's entity renderers, only the wolf's and the player's are built here, whereas
        // the game builds one for every entity type; a mod renderer for the wolf type replaces
        // this one, since it is put into the map later.
        Out.guarded(() -> built.put(EntityType.f_20499_, new WolfRenderer(context)));
        Out.guarded(() -> entities.setPlayerRenderer(new PlayerRenderer(context, false)));
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> entry : registering.entityRenderers().entrySet())
            Out.guarded(() -> built.put(entry.getKey(), entry.getValue().create(context)));
        built.forEach((type, renderer) -> entities.register((EntityType) type, (EntityRenderer) renderer));

        BlockEntityRenderDispatcher blockEntities = minecraft.blockEntityRenderDispatcher;
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(blockEntities,
                minecraft.blockRenderer, minecraft.itemRenderer, entities, minecraft.entityModels);
        // The chest's is the only vanilla block-entity renderer set up here, while the game builds
        // one for each block-entity type it draws.
        blockEntities.register(BlockEntityType.CHEST, new ChestRenderer(blockContext));
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> entry : registering.blockEntityRenderers().entrySet())
            Out.guarded(() -> {
                BlockEntityRenderer renderer = entry.getValue().create(blockContext);
                blockEntities.register((BlockEntityType) entry.getKey(), renderer);
            });
        post(modBus, new EntityRenderersEvent.AddLayers(new HashMap<>(built)));

        // Forge asks each item for its client extensions once (initializeClient); they join the item renderer.
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.f_257033_)
            Out.guarded(() -> item.initializeClient(extension -> minecraft.itemRenderer.register(item, extension)));
    }

    // The class-path root that holds the mod's resources (where META-INF/mods.toml is), as a built-in pack.
    private PackResources ownResources() {
        URL marker = loader.getResource("META-INF/mods.toml");
        if (marker == null) return null;
        try {
            Path root;
            if (marker.getProtocol().equals("jar")) {
                String jar = marker.getPath().substring("file:".length(), marker.getPath().indexOf("!/"));
                FileSystem zip = FileSystems.newFileSystem(Paths.get(new URL("file:" + jar).toURI()), (ClassLoader) null);
                root = zip.getPath("/");
            } else {
                root = Paths.get(marker.toURI()).getParent().getParent();
            }
            return Files.isDirectory(root) ? new PathPackResources("mod_resources", root, true) : null;
        } catch (IOException | URISyntaxException | RuntimeException e) {
            Out.error(e);
            return null;
        }
    }

    // A handler's exception is printed as [error] and the other handlers still run, as the game logs it.
    private static void installErrorPrinting(IEventBus bus) {
        if (bus instanceof EventBus real) real.setExceptionHandler((event, thrown) -> Out.error(thrown, event));
    }

    static boolean post(IEventBus bus, Event event) {
        try {
            return bus.post(event);
        } catch (Throwable thrown) {
            Out.error(thrown, event);
            return false;
        }
    }
}
