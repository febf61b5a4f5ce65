// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode, for running the mod without the game.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    // Switches mode and sets the abilities that go with it; false when already in it.
    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) {
            return false;
        }
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = mode;
        boolean creative = mode == GameType.CREATIVE;
        boolean spectator = mode == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35937_ = creative;
        f_9245_.m_150110_().f_35934_ = creative || spectator;
        f_9245_.m_150110_().f_35936_ = creative || spectator;
        f_9245_.m_150110_().f_35938_ = mode == GameType.SURVIVAL || creative;
        if (!f_9245_.m_150110_().f_35936_) {
            f_9245_.m_150110_().f_35935_ = false;
        }
        return true;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }
}
