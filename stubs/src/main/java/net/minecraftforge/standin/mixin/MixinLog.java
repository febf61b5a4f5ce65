// Stand-in launcher: the mixin subsystem's logger; warnings and errors go to standard error, the rest is dropped.
package net.minecraftforge.standin.mixin;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class MixinLog extends LoggerAdapterAbstract {
    MixinLog(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "Stand-in host";
    }

    private static boolean shown(Level level) {
        return level == Level.WARN || level == Level.ERROR || level == Level.FATAL;
    }

    @Override
    public void catching(Level level, Throwable thrown) {
        log(level, "Catching " + thrown, thrown);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        // Below WARN nothing is printed, unlike Mixin's Log4j2 adapter, which hands every level on
        // to Log4j and its configured filters.
        if (!shown(level)) return;
        FormattedMessage formatted = new FormattedMessage(message, params);
        System.err.println("[mixin/" + level + "] " + formatted.getMessage());
        if (formatted.hasThrowable()) formatted.getThrowable().printStackTrace();
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        if (!shown(level)) return;
        System.err.println("[mixin/" + level + "] " + message);
        if (thrown != null) thrown.printStackTrace();
    }

    @Override
    public <T extends Throwable> T throwing(T thrown) {
        log(Level.WARN, "Throwing " + thrown, thrown);
        return thrown;
    }
}
