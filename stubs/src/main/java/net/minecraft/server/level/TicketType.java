// Stand-in for Minecraft's TicketType: a kind of chunk loading ticket, for running the mod without the game.
package net.minecraft.server.level;

public class TicketType<T> {
}
