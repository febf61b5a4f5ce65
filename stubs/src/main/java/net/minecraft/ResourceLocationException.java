// Stand-in for Minecraft's ResourceLocationException: thrown for a malformed namespaced id, for running the mod without the game.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
