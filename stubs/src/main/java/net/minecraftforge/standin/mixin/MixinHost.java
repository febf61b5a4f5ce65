// Stand-in launcher: the host's minimal mixin service (what Forge's launcher gives the mixin subsystem): classes and their bytes come from the game's class loader, the game's side is set by the launcher.
package net.minecraftforge.standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.IConsumer;

public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider,
        ITransformerProvider, IClassTracker {
    // the game's class loader, attached by the launcher before the mixin subsystem starts
    private static volatile GameLoader game;
    private static volatile IMixinTransformerFactory factory;
    // moves the mixin environment on to a later phase; handed over when the environment starts
    private static volatile IConsumer<MixinEnvironment.Phase> phases;

    private final IContainerHandle primary = new ContainerHandleVirtual("jerry-host");
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();

    public MixinHost() {
    }

    static void attach(GameLoader loader) {
        game = loader;
    }

    // the transformer factory the mixin subsystem offered during its start
    static IMixinTransformerFactory factory() {
        return factory;
    }

    @Override
    public String getName() {
        return "Stand-in host";
    }

    // Only valid once the launcher has attached its game loader, so no other launcher's service is displaced.
    @Override
    public boolean isValid() {
        return game != null;
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory offered) factory = offered;
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    // The game is about to load its classes: the mixin environment moves to its default phase.
    static void gotoDefaultPhase() {
        phases.accept(MixinEnvironment.Phase.DEFAULT);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return this;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return Collections.emptyList();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return primary;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return game.getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new MixinLog(name);
    }

    // --- classes ---

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, game);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, game.getParent());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    // The class as written (no other transformers run here), read from the class path.
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        byte[] bytes = game.original(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // --- transformers: the host has none besides the mixin one ---

    @Override
    public Collection<ITransformer> getTransformers() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ITransformer> getDelegatedTransformers() {
        return Collections.emptyList();
    }

    @Override
    public void addTransformerExclusion(String name) {
    }

    // --- loaded classes ---

    @Override
    public void registerInvalidClass(String name) {
        invalid.add(name);
    }

    @Override
    public boolean isClassLoaded(String name) {
        return game.loaded(name.replace('/', '.'));
    }

    @Override
    public String getClassRestrictions(String name) {
        return "";
    }
}
