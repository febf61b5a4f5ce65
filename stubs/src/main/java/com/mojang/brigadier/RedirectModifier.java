// Stand-in for Brigadier's RedirectModifier: maps one source to the sources a redirect runs with, for running the mod without the game.
package com.mojang.brigadier;

import java.util.Collection;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface RedirectModifier<S> {
    Collection<S> apply(CommandContext<S> context) throws CommandSyntaxException;
}
