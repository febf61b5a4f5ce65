// Stand-in launcher: does Forge's and the game's part to run the mod from a console (main entry, and run() for tests in the same JVM).
package net.minecraftforge.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class Launcher {
    public static final String MOD_ID = "jerry";
    public static final String DEFAULT_PLAYER = "Dev";
    // The game directory: configs in run/config, the world in run/saves/world.
    public static final Path DEFAULT_GAME_DIR = Paths.get("run");
    private static final String MOD_PACKAGE = "com/evtenia/jerry";

    // Forge loads the mod once per game; later runs in the same JVM reuse it and start a new server.
    private static ModLoader loaded;
    private static List<ResourceLocation> dimensions;

    private Launcher() {
    }

    /**
     * Starts the game with the player named by the first argument (default Dev), reads console lines from
     * standard input until `.quit` or end of input, then stops the server and exits.
     */
    public static void main(String[] args) throws Exception {
        ClassLoader game = MixinStage.loader();
        if (game != Launcher.class.getClassLoader()) {
            // The game runs in the mixin class loader: this class again, loaded (and transformed) there.
            Object code = game.loadClass(Launcher.class.getName()).getMethod("launch", String[].class)
                    .invoke(null, (Object) args);
            System.exit((Integer) code);
        }
        System.exit(launch(args));
    }

    public static int launch(String[] args) {
        String name = args.length > 0 && !args[0].isBlank() ? args[0] : DEFAULT_PLAYER;
        // Lines are read one at a time as the console asks for them.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        return run(in.lines().iterator(), name, DEFAULT_GAME_DIR);
    }

    /**
     * Runs the given console lines with everything the host prints going to out (System.out is redirected
     * while the game runs, since the host's stand-ins print there). Returns 0, or 1 when the game did not start.
     */
    public static synchronized int run(List<String> lines, PrintStream out, String playerName, Path gameDir) {
        ClassLoader game = MixinStage.loader();
        if (game != Launcher.class.getClassLoader()) {
            // As in main: the game runs in the mixin class loader, through this class loaded there.
            try {
                return (Integer) game.loadClass(Launcher.class.getName())
                        .getMethod("run", List.class, PrintStream.class, String.class, Path.class)
                        .invoke(null, lines, out, playerName, gameDir);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PrintStream saved = System.out;
        System.setOut(out);
        try {
            return run(lines.iterator(), playerName, gameDir);
        } finally {
            System.out.flush();
            System.setOut(saved);
        }
    }

    private static synchronized int run(Iterator<String> lines, String playerName, Path gameDir) {
        Session session;
        try {
            if (loaded == null) {
                ClassLoader game = Launcher.class.getClassLoader();
                loaded = ModLoader.load(game, gameDir, MOD_ID, MOD_PACKAGE);
                dimensions = Dimensions.declared(game);
            }
            session = new Session(loaded.minecraft, gameDir.resolve("saves").resolve("world"), playerName);
            session.title();
            session.start(dimensions);
        } catch (Throwable thrown) {
            Out.error(thrown);
            Out.endOfLine();
            return 1;
        }
        Out.endOfLine();
        Console console = new Console(session);
        while (lines.hasNext()) {
            if (!console.handle(lines.next())) break;
        }
        console.closeProvider();
        try {
            session.stop();
        } catch (Throwable thrown) {
            Out.error(thrown);
        }
        Out.endOfLine();
        return 0;
    }
}
