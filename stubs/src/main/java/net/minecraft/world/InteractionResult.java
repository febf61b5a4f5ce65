// Stand-in for Minecraft's InteractionResult: how a click was handled, for running the mod without the game.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }

    // SUCCESS on the client, CONSUME on the server.
    public static InteractionResult m_19078_(boolean client) {
        return client ? SUCCESS : CONSUME;
    }
}
