// Stand-in launcher: finds the mod's classes on the class path and reads their @Mod and @Mod.EventBusSubscriber annotations, as Forge's scan does.
package net.minecraftforge.standin;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;

final class ModScan {
    final Class<?> modClass;
    final List<Class<?>> subscribers;

    private ModScan(Class<?> modClass, List<Class<?>> subscribers) {
        this.modClass = modClass;
        this.subscribers = subscribers;
    }

    /**
     * Scans the directories and jars holding packagePath (e.g. "com/evtenia/jerry") for the class annotated
     * @Mod(modId) and every @Mod.EventBusSubscriber class of that mod. Classes are loaded without running
     * their static initializers; a class that cannot be loaded is skipped, as it never could be subscribed.
     */
    static ModScan scan(ClassLoader loader, String packagePath, String modId) throws IOException {
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classNames(loader, packagePath)) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError unloadable) {
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) modClass = type;
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId)))
                subscribers.add(type);
        }
        if (modClass == null)
            throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") under " + packagePath);
        return new ModScan(modClass, Collections.unmodifiableList(subscribers));
    }

    // Every class name under packagePath, sorted, from each class-path root that holds it.
    static List<String> classNames(ClassLoader loader, String packagePath) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        for (String entry : resources(loader, packagePath))
            if (entry.endsWith(".class") && !entry.endsWith("module-info.class") && !entry.endsWith("package-info.class"))
                names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
        return new ArrayList<>(names);
    }

    // Every file below the folder path on the class path, as resource names ("data/jerry/dimension/x.json").
    static List<String> resources(ClassLoader loader, String folder) throws IOException {
        TreeSet<String> found = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources(folder);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (url.getProtocol().equals("file")) {
                Path dir;
                try {
                    dir = Paths.get(url.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                Path base = dir;
                for (int i = folder.split("/").length; i > 0; i--) base = base.getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    Path root = base;
                    files.filter(Files::isRegularFile)
                            .forEach(file -> found.add(root.relativize(file).toString().replace('\\', '/')));
                }
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && entry.getName().startsWith(folder + "/")) found.add(entry.getName());
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }
}
