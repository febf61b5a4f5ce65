// Stand-in for Brigadier's CommandExceptionType: the kind of a command error, for running the mod without the game.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
