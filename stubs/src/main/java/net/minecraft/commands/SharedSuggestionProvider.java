// Stand-in for Minecraft's SharedSuggestionProvider: command completion helpers, for running the mod without the game.
package net.minecraft.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    // getOnlinePlayerNames
    Collection<String> m_5982_();

    // hasPermission
    boolean m_6761_(int level);

    // suggest(iterable): the texts that start with what was typed, ignoring case
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> texts, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String text : texts) {
            if (text.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(text);
        }
        return builder.buildFuture();
    }

    // suggest(stream)
    static CompletableFuture<Suggestions> m_82981_(Stream<String> texts, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        texts.filter(text -> text.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    // suggest(array)
    static CompletableFuture<Suggestions> m_82967_(String[] texts, SuggestionsBuilder builder) {
        return m_82981_(Stream.of(texts), builder);
    }
}
