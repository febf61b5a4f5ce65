// Stand-in for Minecraft's SharedSuggestionProvider: command completion helpers, for running the mod without the game.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    // hasPermission
    boolean m_6761_(int level);

    // suggest(stream)
    static CompletableFuture<Suggestions> m_82981_(Stream<String> texts, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        texts.filter(text -> text.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }
}
