/*
 * Routes what a player says, whether chat text, transcribed speech, or compact voice and action
 * packets, to one nearby companion, and registers the channel these packets share. Text enters
 * through chat and speech through spoken. Both pass acceptSpeech, which drops repeats and applies
 * a short order cooldown, and then a fixed chain of listeners, any of which can consume the
 * sentence. Only what is left reaches dispatch on a single companion. The static maps hold
 * per-player timing and conversation state shared by every route, so forget must run to drop a
 * player's entries.
 */
package com.evtenia.jerry.network;

import com.evtenia.jerry.ai.addressing;
import com.evtenia.jerry.ai.conversation;
import com.evtenia.jerry.ai.director;
import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.friendship;
import com.evtenia.jerry.ai.gate;
import com.evtenia.jerry.ai.intrigue;
import com.evtenia.jerry.ai.obedience;
import com.evtenia.jerry.ai.obsession;
import com.evtenia.jerry.ai.order;
import com.evtenia.jerry.ai.parsing;
import com.evtenia.jerry.ai.request;
import com.evtenia.jerry.config;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.jerry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class network {
    private static final String VERSION = "34";
    /**
     * Both version predicates accept only the exact VERSION string, so any other version on the
     * far side is treated as incompatible.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(jerry.id("voice"), () -> VERSION,
            version -> VERSION.equals(version), version -> VERSION.equals(version));
    /**
     * Tick of the last accepted order for each player; chat, spoken, Voice order packets and
     * ExtendedAction all read and write it, so one cooldown spans every route.
     */
    private static final Map<UUID, Long> LAST_ORDER = new HashMap<>();
    /**
     * Tick of the last noise packet (Voice index -1), kept apart from orders so that noise never
     * delays a command.
     */
    private static final Map<UUID, Long> LAST_NOISE = new HashMap<>();
    private static final Map<UUID, conversation> CONVERSATIONS = new HashMap<>();
    /**
     * Tick until which a player's chat is heard without any other trigger; each trigger sets it
     * 140 ticks ahead.
     */
    private static final Map<UUID, Long> CHAT_LISTENING = new HashMap<>();
    /**
     * Last sentence accepted for a player. The words are normalized, voice tells which route
     * delivered it, tom holds the friendship.targetsTom result, and revised marks an accepted
     * revision, which blocks a second revision.
     */
    private record Heard(String words, long tick, boolean voice, boolean tom, boolean revised) {
    }
    private static final Map<UUID, Heard> HEARD = new HashMap<>();

    /**
     * Returns true and records the sentence only when it is neither a repeat nor inside the order
     * cooldown. A repeat has the same tom flag, arrives within 60 ticks, and either has equal
     * normalized words or, coming by the other route, is the same quick command. Example: voice
     * hears a quick command at tick 100 and LAST_ORDER becomes 100. A different sentence at tick
     * 105 falls inside the 12-tick cooldown but counts as a revision and is accepted. A third at
     * tick 108 is refused because revised is now set.
     */
    private static boolean acceptSpeech(ServerPlayer player, String words, boolean voice) {
        long now = player.m_284548_().m_46467_();
        String normalized = order.normalize(words);
        Heard previous = HEARD.get(player.m_20148_());
        boolean tom = friendship.targetsTom(player, words);
        // A stored tick later than now never matches, so a clock that moved back cannot silence
        // the player.
        if (previous != null && previous.tom == tom && now >= previous.tick && now - previous.tick < 60L
                && (previous.words.equals(normalized)
                || previous.voice != voice && gate.sameQuickCommand(previous.words, normalized))) return false;
        // Text and voice hear the same sentence at different moments; accept whichever route arrived first.
        long lastOrder = LAST_ORDER.getOrDefault(player.m_20148_(), -100L);
        boolean coolingDown = now >= lastOrder && now - lastOrder < 12L;
        // previous.tick == lastOrder requires that the last accepted order was this heard
        // sentence. An order from a Voice or ExtendedAction packet moves LAST_ORDER without
        // touching HEARD, and so rules out a revision.
        boolean revision = coolingDown && previous != null && previous.tick == lastOrder && previous.voice
                && !previous.revised && gate.isQuickCommand(previous.words) && (previous.tom != tom
                        || !previous.words.equals(normalized) && !gate.sameQuickCommand(previous.words, normalized));
        if (coolingDown && !revision) return false;
        // Both maps are written together, which is what lets the revision test compare
        // previous.tick with lastOrder.
        HEARD.put(player.m_20148_(), new Heard(normalized, now, voice, tom, revision));
        LAST_ORDER.put(player.m_20148_(), now);
        return true;
    }

    private network() {
    }

    /**
     * Discriminators must be unique on the channel: this class takes 0 and 1, thoughts 2 to 6,
     * votes 18 and 19, and posture 20.
     */
    public static void register() {
        thoughts.register();
        broadcast.register();
        cuesheet.register();
        echoes.register();
        votes.register();
        posture.register();
        curtain.register();
        CHANNEL.registerMessage(0, Voice.class, Voice::encode, Voice::decode, Voice::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, ExtendedAction.class, ExtendedAction::encode,
                ExtendedAction::decode, ExtendedAction::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Clears every per-player entry held here and in friendship; without this call the static maps
     * keep entries for the UUID.
     */
    public static void forget(UUID player) {
        friendship.forget(player);
        LAST_ORDER.remove(player);
        LAST_NOISE.remove(player);
        CHAT_LISTENING.remove(player);
        CONVERSATIONS.remove(player);
        HEARD.remove(player);
    }

    public static void chat(ServerPlayer player, String text) {
        // Text longer than 256 characters is dropped, the same limit that spoken and the Words
        // packet apply.
        if (!player.m_6084_() || player.m_5833_() || text.length() > 256) return;
        long tick = player.m_284548_().m_46467_();
        boolean named = addressing.addressesJerry(text);
        request directAction = request.recognize(text);
        // A match from addressesJerry or a recognized direct action opens a 140-tick window in
        // which later chat is heard without these triggers.
        if (named || directAction != null)
            CHAT_LISTENING.put(player.m_20148_(), tick + 140L);
        order command = order.recognize(text);
        if (parsing.read(text) != parsing.Intent.NONE)
            CHAT_LISTENING.put(player.m_20148_(), tick + 140L);
        // Outside the window, chat is ignored unless it is a direct action, the JEALOUS order,
        // addressed in friendship's terms, or heard while friendship is listening. This check runs
        // before acceptSpeech, so ignored chat leaves no cooldown behind.
        if (CHAT_LISTENING.getOrDefault(player.m_20148_(), -1L) < tick
                && directAction == null && command != order.JEALOUS && !friendship.addressed(text)
                && !friendship.listening(player))
            return;
        if (!acceptSpeech(player, text, false)) return;
        // The listeners run in a fixed order, and the first to return true consumes the sentence;
        // obsession sees whatever remains but never stops it.
        if (friendship.hear(player, text)) return;
        if (director.get(player.f_8924_).hear(player, text)) return;
        if (intrigue.get(player.f_8924_).hear(player, text)) return;
        obsession.hear(player, text);
        // The box is widened by HEARING_RANGE and the predicate then compares against its square,
        // so only companions within that radius remain, and the nearest one gets the sentence.
        player.m_284548_().m_6443_(companion.class,
                        player.m_20191_().m_82400_(config.HEARING_RANGE.get()),
                        dog -> !dog.isImpostor() && dog.canListenTo(player)
                                && dog.m_20280_(player) <= config.HEARING_RANGE.get()
                                        * config.HEARING_RANGE.get())
                .stream().min(Comparator.comparingDouble(player::m_20280_))
                .ifPresent(dog -> dispatch(dog, player, text));
    }

    /**
     * Turns words into one companion reaction, trying these in turn: calling or greeting, the
     * gather-wood shortcut, the intelligence route when enabled, a chained plan, the LISTEN
     * fallback with a hint, and finally a single action or order.
     */
    public static void dispatch(companion dog, ServerPlayer player, String words) {
        if (!dog.canListenTo(player) || dog.monster()) return;
        if (intrigue.get(player.f_8924_).blocksActions(dog)) return;
        // Words are first resolved against the player's conversation, which is created on first
        // use and kept until forget, so every later test sees the resolved text.
        words = CONVERSATIONS.computeIfAbsent(player.m_20148_(), id -> new conversation())
                .resolve(words, player.m_284548_().m_46467_());
        // Pending intelligence work and consideration are cancelled before anything new starts, so
        // a newer sentence replaces an older one.
        intelligence.cancelFor(dog);
        dog.cancelConsideration();
        dog.attend(player);
        dog.remember(words);
        if (calling(words) || emotion.greeting(words)) {
            dog.callAttention(player);
            if (emotion.greeting(words)) dog.interpret(emotion.HAPPY, 55, 5, player);
            // Calling or greeting reopens the 140-tick listening window, so the follow-up command
            // needs no trigger.
            CHAT_LISTENING.put(player.m_20148_(), player.m_284548_().m_46467_() + 140L);
            return;
        }
        // A plain gather-wood order is handled locally before any other route.
        if (order.recognize(words) == order.GATHER_WOOD && request.recognize(words) == null
                && !obedience.chained(words)) {
            dog.considerThen(player, words, () -> dog.order(order.GATHER_WOOD, player));
            return;
        }
        // When intelligence is enabled for the player, everything past the shortcut goes to it and
        // no local parsing runs.
        if (intelligence.enabled(player)) {
            intelligence.request(player, dog, words, false);
            return;
        }
        if (obedience.chained(words)) {
            List<request> plan = obedience.plan(words);
            // An empty plan only draws attention and a cue, and performs nothing.
            if (plan.isEmpty()) {
                dog.callAttention(player);
                dog.cue(1, 30);
            } else dog.considerThen(player, words, () -> dog.perform(plan, player));
            return;
        }
        order command = order.recognize(words);
        request action = request.recognize(words);
        emotion mood = emotion.fromWords(words);
        // LISTEN with no recognized action is treated as not understood: the companion cues and
        // the player is sent a hint.
        if (action == null && command == order.LISTEN) {
            dog.callAttention(player);
            dog.cue(1, 30);
            dog.interpret(mood, 55, 20, player);
            String normalized = order.normalize(words);
            // The hint suggests the gather-wood phrase when the normalized words contain wood or
            // madera, and the sit phrase otherwise.
            String example = normalized.matches(".*\\b(wood|madera)\\b.*")
                    ? "Jerry, gather wood" : "Jerry, sit";
            player.m_5661_(Component.m_237113_("Jerry didn't understand. Try \""
                    + example + "\". More phrases: /jerry."), true);
            return;
        }
        // A recognized request wins over the order, and the mood is applied only after the chosen
        // reaction runs.
        dog.considerThen(player, words, () -> {
            if (action != null) dog.perform(action, player);
            else dog.order(command, player);
            dog.interpret(mood, 55, 20, player);
        });
    }

    /**
     * Phrases that count as a bare call for attention once names and filler words are removed; the
     * empty string covers words made only of names and fillers.
     */
    private static final Set<String> CALLS = Set.of(
            "", "listen", "listen up", "listen to me", "hey listen", "pay attention", "look here",
            "escucha", "escuchame", "oye", "atento", "atencion", "pon atencion",
            "mira aca", "ven aca un momento");

    /**
     * If normalize leaves "hey jerry listen up" unchanged, the name and the filler hey become
     * spaces, the spaces collapse, and the result "listen up" is found in CALLS.
     */
    static boolean calling(String words) {
        String text = order.normalize(words).strip()
                .replaceAll("\\b(jerry|terry|cherry|yeri|jerri)\\b", " ")
                .replaceAll("\\b(hey|hi|ey|okay|ok|alright|all right|so|now|please|por favor|ya)\\b", " ")
                .replaceAll("\\s+", " ").strip();
        return CALLS.contains(text);
    }

    /**
     * Speech route: unlike chat, it skips the listening window and rejects blank words, and it
     * picks the companion with intelligence.nearest instead of a range search.
     */
    public static void spoken(ServerPlayer player, String words) {
        if (!player.m_6084_() || player.m_5833_() || words.isBlank() || words.length() > 256) return;
        if (!acceptSpeech(player, words, true)) return;
        if (friendship.hear(player, words, true)) return;
        if (director.get(player.f_8924_).hear(player, words)) return;
        if (intrigue.get(player.f_8924_).hear(player, words)) return;
        obsession.hear(player, words);
        companion dog = intelligence.nearest(player);
        if (dog != null) dispatch(dog, player, words);
    }

    /**
     * Carries one request from client to server. Fields are written and read in the same order,
     * and the item limit of 40 must match on both sides.
     */
    public record ExtendedAction(request action) {
        static void encode(ExtendedAction message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.action.kind().ordinal());
            buffer.m_130130_(message.action.amount());
            buffer.m_130130_(message.action.variant());
            buffer.m_130072_(message.action.item(), 40);
        }

        static ExtendedAction decode(FriendlyByteBuf buffer) {
            int kind = buffer.m_130242_();
            int amount = buffer.m_130242_();
            int variant = buffer.m_130242_();
            String item = buffer.m_130136_(40);
            // An out-of-range kind index becomes a null kind instead of throwing, and handle then
            // drops any action that fails valid().
            return new ExtendedAction(new request(kind >= 0 && kind < request.Kind.values().length
                    ? request.Kind.values()[kind] : null, amount, variant, item));
        }

        static void handle(ExtendedAction message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // All game access happens inside enqueueWork, which keeps these static maps off the
            // network thread.
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_6084_() || player.m_5833_() || !message.action.valid())
                    return;
                long tick = player.m_284548_().m_46467_();
                long previous = LAST_ORDER.getOrDefault(player.m_20148_(), -100L);
                // Shares the 12-tick LAST_ORDER cooldown with text and speech, so an action packet
                // arriving right after a command is dropped.
                if (tick >= previous && tick - previous < 12L) return;
                LAST_ORDER.put(player.m_20148_(), tick);
                double range = config.HEARING_RANGE.get();
                player.m_284548_().m_6443_(companion.class, player.m_20191_().m_82400_(range),
                                dog -> !dog.isImpostor() && dog.canListenTo(player)
                                        && dog.m_20280_(player) <= range * range)
                        .stream().min(Comparator.comparingDouble(player::m_20280_))
                        .ifPresent(dog -> dog.considerThen(player, () -> dog.perform(message.action, player)));
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries either noise (index -1 with its level) or the index of an order value; the indices
     * must match order.values() on both sides.
     */
    public record Voice(int index, float level) {
        public int order() {
            return index;
        }

        static void encode(Voice message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.index);
            buffer.writeFloat(message.level);
        }

        static Voice decode(FriendlyByteBuf buffer) {
            return new Voice(buffer.m_130242_(), buffer.readFloat());
        }

        static void handle(Voice message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_6084_() || player.m_5833_()
                        || !Float.isFinite(message.level) || message.index < -1
                        || message.index >= order.values().length) return;
                long tick = player.m_284548_().m_46467_();
                // Noise and orders keep separate clocks: noise is limited to one per 5 ticks and
                // orders to one per 12, the latter shared with text and speech.
                Map<UUID, Long> limiter = message.index < 0 ? LAST_NOISE : LAST_ORDER;
                long prior = limiter.getOrDefault(player.m_20148_(), -100L);
                if (tick >= prior && tick - prior < (message.index < 0 ? 5 : 12)) return;
                limiter.put(player.m_20148_(), tick);
                // Non-finite levels were already rejected, so clamping keeps the level in 0 to 1;
                // a level of 1.7 becomes 1.0.
                float volume = Math.max(0.0F, Math.min(1.0F, message.level));
                List<companion> dogs = player.m_284548_().m_45976_(companion.class,
                        player.m_20191_().m_82400_(config.HEARING_RANGE.get()));
                // Noise reaches every companion in the box, with no impostor, permission or radius
                // filter. An order goes only to the nearest eligible companion, selected by the
                // box alone.
                if (message.index < 0) dogs.forEach(dog -> dog.hear(player, volume));
                else dogs.stream().filter(dog -> !dog.isImpostor() && dog.canListenTo(player))
                        .min(Comparator.comparingDouble(player::m_20280_))
                        .ifPresent(dog -> dog.considerThen(player,
                                () -> dog.order(order.values()[message.index], player)));
            });
            ctx.setPacketHandled(true);
        }
    }
}
