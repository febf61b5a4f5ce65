// Stand-in launcher: the class loader the game runs in; it loads the mod and the stand-in host itself and passes each class through the mixin transformer before it is defined, as Forge's launcher does.
package net.minecraftforge.standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;

public final class GameLoader extends ClassLoader {
    // The packages of the mod and of the stand-in host; everything else (Java, the libraries, this
    // package) comes from the parent.
    private static final List<String> GAME = List.of("com.evtenia.jerry.", "net.minecraft.", "net.minecraftforge.",
            "com.mojang.");
    private static final String HOST = "net.minecraftforge.standin.mixin.";

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    private GameLoader(ClassLoader parent) {
        super("game", parent);
    }

    /**
     * Starts the mixin subsystem with the host's service, adds the given mixin configurations and returns the
     * loader that applies them.
     */
    public static GameLoader start(ClassLoader parent, List<String> configs) {
        GameLoader loader = new GameLoader(parent);
        MixinHost.attach(loader);
        MixinBootstrap.init();
        // A single-player game runs the client and its integrated server, so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs) Mixins.addConfiguration(config);
        MixinHost.gotoDefaultPhase();
        loader.transformer = MixinHost.factory().createTransformer();
        return loader;
    }

    private static boolean game(String name) {
        if (name.startsWith(HOST)) return false;
        for (String prefix : GAME) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) found = findClass(name);
            if (resolve) resolveClass(found);
            return found;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = original(name);
        byte[] transformed;
        try {
            transformed = bytes != null ? transformer.transformClassBytes(name, name, bytes)
                    : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        } catch (IllegalClassLoadError mixinClass) {
            // a mixin class itself is never loaded (only accessor interfaces are)
            throw new ClassNotFoundException(name, mixinClass);
        }
        if (transformed == null) throw new ClassNotFoundException(name);
        return defineClass(name, transformed, 0, transformed.length);
    }

    // The class file as compiled, from the class path; null when there is none.
    byte[] original(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    boolean loaded(String name) {
        return findLoadedClass(name) != null;
    }
}
