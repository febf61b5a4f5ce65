/*
 * Runs a round trip between the server and a client-side language provider for Jerry (companion)
 * and Tom. A request turns the entity's state and surroundings into a text scene, stores a Pending
 * under the player's UUID with a random ticket, and sends it. decide takes the answer only if the
 * ticket matches, checks again that nothing has changed, and then either acts on words it
 * recognizes itself or turns the allowed actions into a Plan. tick expires old answers, moves
 * plans forward every 5 ticks, and runs the autonomous awareness check, all through static maps
 * keyed by player UUID.
 */
package com.evtenia.jerry.network;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.evtenia.jerry.ai.activity;
import com.evtenia.jerry.ai.chronology;
import com.evtenia.jerry.ai.emotion;
import com.evtenia.jerry.ai.external.awareness;
import com.evtenia.jerry.ai.external.judgement;
import com.evtenia.jerry.ai.external.protocol;
import com.evtenia.jerry.ai.friendship;
import com.evtenia.jerry.ai.intrigue;
import com.evtenia.jerry.ai.obedience;
import com.evtenia.jerry.ai.order;
import com.evtenia.jerry.ai.request;
import com.evtenia.jerry.ai.ritual;
import com.evtenia.jerry.entity.companion;
import com.evtenia.jerry.entity.tom;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/// Sends scenes to the client-side language provider and validates every answer again
/// before it can change Jerry's or Tom's behaviour.
public final class intelligence {
    /**
     * Holds only static members and state; no instance is ever made.
     */
    private intelligence() {}

    /**
     * Cancels any open exchange before storing the new mode, so a mode change never leaves an old
     * answer or plan behind. Awareness starts over, and the first autonomous check cannot come
     * sooner than 600 ticks from now.
     */
    public static void configure(ServerPlayer player, boolean enabled, boolean autonomous) {
        cancel(player);
        MODES.put(player.m_20148_(), new Mode(enabled, autonomous));
        AWARENESS.remove(player.m_20148_());
        NEXT.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 600);
    }

    /**
     * Drops the player's entries from all five maps by UUID alone. Unlike cancel it does not reach
     * the entity, so no paused activity is restored and no listening is cancelled.
     */
    public static void forget(UUID player) {
        MODES.remove(player);
        PENDING.remove(player);
        PLANS.remove(player);
        NEXT.remove(player);
        AWARENESS.remove(player);
    }

    /**
     * Clears the pending answer, plan and awareness but keeps the mode. clearThought is not
     * called, so a paused dog keeps its thinking state here.
     */
    public static void restart(ServerPlayer player) {
        PENDING.remove(player.m_20148_());
        PLANS.remove(player.m_20148_());
        AWARENESS.remove(player.m_20148_());
        NEXT.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + 600);
    }

    /**
     * A player with no stored mode counts as disabled.
     */
    public static boolean enabled(ServerPlayer player) {
        return MODES.getOrDefault(player.m_20148_(), new Mode(false, false)).enabled();
    }

    /**
     * Both entries are removed before the entity is told anything. The entity to notify is the
     * pending answer's one if there is one, otherwise the plan's, but only while that plan still
     * waits for listening to end. A plan that has started leaves its entity alone.
     */
    public static void cancel(ServerPlayer player) {
        Pending pending = PENDING.remove(player.m_20148_());
        Plan plan = PLANS.remove(player.m_20148_());
        clearThought(player, pending);
        UUID dogId = pending != null ? pending.dog : plan != null && plan.awaiting ? plan.dog : null;
        if (dogId != null && player.m_284548_().m_8791_(dogId) instanceof companion dog) dog.cancelConsideration();
        else if (dogId != null && player.m_284548_().m_8791_(dogId) instanceof tom tom) tom.cancelListening();
    }

    /**
     * Cancels the exchange of every player in the entity's level whose pending answer or plan
     * names this entity. A direct request uses this so that one entity takes part in only one
     * player's exchange.
     */
    public static void cancelFor(LivingEntity dog) {
        for (ServerPlayer player : ((ServerLevel) dog.m_9236_()).m_6907_()) {
            Pending pending = PENDING.get(player.m_20148_());
            Plan plan = PLANS.get(player.m_20148_());
            if ((pending != null && pending.dog.equals(dog.m_20148_())) ||
                    (plan != null && plan.dog.equals(dog.m_20148_()))) cancel(player);
        }
    }

    /**
     * Picks from companions in the player's box grown by 32, keeping those that are not impostors,
     * can listen, and have an m_20280_ of at most 1024. The smallest m_20280_ wins, and the result
     * is null when none qualify.
     */
    public static companion nearest(ServerPlayer player) {
        return player.m_284548_().m_6443_(companion.class, player.m_20191_().m_82400_(32),
                dog -> !dog.isImpostor() && dog.canListenTo(player) && dog.m_20280_(player) <= 1024)
                .stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Same as the full form with actions allowed; the final value still depends on autonomy and
     * work.
     */
    public static void request(ServerPlayer player, companion dog, String words, boolean autonomous) {
        request(player, dog, words, autonomous, true);
    }

    /**
     * Every request first passes the same gates decide uses again later. If any fails, the call
     * does nothing.
     */
    public static void request(ServerPlayer player, companion dog, String words, boolean autonomous, boolean actionsAllowed) {
        if (!enabled(player) || !dog.canListenTo(player) || dog.monster() || ritual.owns(dog) ||
                intrigue.get(player.f_8924_).blocksActions(dog) ||
                !player.m_6084_() || player.m_5833_()) return;
        // Autonomous speech only happens for the player whose UUID equals the dog's companionId.
        if (autonomous && !player.m_20148_().equals(dog.companionId())) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        if (autonomous && (PLANS.containsKey(player.m_20148_()) || PENDING.containsKey(player.m_20148_()))) return;
        if (autonomous && (!dog.canActNaturally(player) ||
                PENDING.values().stream().anyMatch(p -> p.dog.equals(dog.m_20148_())) ||
                PLANS.values().stream().anyMatch(p -> p.dog.equals(dog.m_20148_())))) return;
        // Only direct requests clear every other exchange with this dog and start the visible
        // listening.
        if (!autonomous) {
            cancelFor(dog);
            cancel(player);
            dog.beginListening(player, words);
        }
        // A working dog keeps its work when it speaks on its own. For example, with autonomous
        // true and working true, actionsAllowed becomes false.
        actionsAllowed &= !autonomous || !dog.working();
        UUID ticket = UUID.randomUUID();
        // Only an idle, direct, action-carrying request pauses the dog; STAY and SLEEP are left as
        // they are. The pause of 620 ticks runs just past the pending answer's 600-tick expiry.
        boolean pause = actionsAllowed && !autonomous && !dog.working() &&
                dog.activity() != activity.STAY && dog.activity() != activity.SLEEP;
        // The revision and phase are recorded so decide can spot changes. The previous activity
        // lets clearThought restore it. The stored words are the full text, taken before the
        // 256-character cut below.
        PENDING.put(player.m_20148_(), new Pending(ticket, dog.m_20148_(), now + 600,
                dog.actionRevision, dog.phase(), autonomous, actionsAllowed, dog.activity(), dog.actionTicks, pause, words));
        if (pause) dog.thinkFor(620);
        // Lists the registry names of up to 16 item entities within 24 of the dog, with duplicates
        // removed.
        String dropped = player.m_284548_().m_45976_(ItemEntity.class, dog.m_20191_().m_82400_(24))
                .stream().limit(16).map(item -> BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).toString())
                .distinct().collect(Collectors.joining(", "));
        // The scene is a run of "key=value; " pairs. The player name goes through Gson so that it
        // is sent as a quoted JSON string.
        String scene = "companion=" + dog.m_20148_() + "; name=Jerry; Phase=" + dog.phase()
                + "; mood=" + dog.mood() + "; activity=" + dog.activity() + "; home=" + dog.hasHouse()
                + "; time=" + chronology.period(player.f_8924_.m_129783_().m_46468_())
                + "; owner_distance=" + Math.round(dog.m_20270_(player))
                + "; autonomous=" + autonomous + "; player=" + new Gson().toJson(player.m_36316_().getName())
                + "; actions_allowed=" + actionsAllowed + "; parameterized_actions=true"
                + "; nearby_dropped_items=[" + dropped + "]; recent_pet_incidents=" + dog.incidents + "; "
                + surroundings(player, dog) + "; " + dog.emotionalContext();
        // Sizes are capped only on what is sent: the scene at 4000 characters and the words at
        // 256.
        if (scene.length() > 4000) scene = scene.substring(0, 4000);
        if (words.length() > 256) words = words.substring(0, 256);
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new thoughts.Input(ticket, scene, words));
        // Any request pushes the next autonomous check out to 600 ticks from now.
        NEXT.put(player.m_20148_(), now + 600);
    }

    /**
     * Tom's requests are always direct. They use phase 1, never pause, and list the orders his
     * scene allows.
     */
    public static void request(ServerPlayer player, tom tom, String words) {
        if (!enabled(player) || !tom.canListenTo(player) || !tom.takesCompanionRole() ||
                tom.m_20280_(player) > 1024) return;
        cancelFor(tom);
        cancel(player);
        tom.beginListening(player, words);
        long now = player.f_8924_.m_129783_().m_46467_();
        UUID ticket = UUID.randomUUID();
        PENDING.put(player.m_20148_(), new Pending(ticket, tom.m_20148_(), now + 600,
                tom.actionRevision, 1, false, true, tom.taskActivity(), tom.taskTicks(), false, words));
        String scene = "companion=" + tom.m_20148_() + "; name=Tom; Phase=1"
                + "; autonomous=false; actions_allowed=true"
                + "; activity=" + tom.taskActivity() + "; " + surroundings(player, tom) +
                "; available_orders=FOLLOW,WAKE,STAY,SIT,HUG,HUNT,SPEAK,FETCH_FLOWER,GATHER_WOOD,FIND_IRON,PRAISE,LISTEN,ROLL,LOOK_AT_ME,HOME,OFF_BED,SLEEP,SCOLD,LEAVE,APOLOGIZE,MOURN,REASSURE_STAY,WASH,DROP" +
                "; parameterized_actions=true; fetch_existing_drops_only=true";
        network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new thoughts.Input(ticket, scene, words.substring(0, Math.min(256, words.length()))));
        NEXT.put(player.m_20148_(), now + 600);
    }

    /**
     * Describes up to the 8 nearest living entities within 16 of the dog, leaving out the dog and
     * the player. Each distance is the rounded square root of m_20280_; for example, 12.96 prints
     * "4m". Entries are tagged hostile for Enemy, or owned when the player owns the tamable
     * animal.
     */
    static String surroundings(ServerPlayer player, LivingEntity dog) {
        ServerLevel level = player.m_284548_();
        List<String> nearby = level.m_6443_(LivingEntity.class, dog.m_20191_().m_82400_(16),
                e -> e != dog && e != player && e.m_6084_() && !e.m_5833_()).stream()
                .sorted(Comparator.comparingDouble(dog::m_20280_)).limit(8)
                .map(e -> BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_() + " " +
                        Math.round(Math.sqrt(dog.m_20280_(e))) + "m" + (e instanceof Enemy ? " hostile" : "") +
                        (e instanceof TamableAnimal pet && pet.m_21830_(player) ? " owned" : ""))
                .toList();
        LivingEntity attacker = player.m_21188_();
        // The attacker is reported only when fewer than 100 ticks separate f_19797_ and m_21213_.
        boolean hurtRecently = attacker != null && player.f_19797_ - player.m_21213_() < 100;
        // underground is true when m_45527_ is false at the dog's position and its m_20186_ is
        // more than 8 below m_5736_.
        return "nearby=[" + String.join(", ", nearby) + "]; owner_health=" + Math.round(player.m_21223_()) +
                "/" + Math.round(player.m_21233_()) + "; owner_food=" + player.m_36324_().m_38702_() +
                "; owner_holding=" + BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()).m_135815_() +
                (hurtRecently ? "; owner_attacked_by=" + BuiltInRegistries.f_256780_.m_7981_(attacker.m_6095_()).m_135815_() : "") +
                "; dog_health=" + Math.round(dog.m_21223_()) + "/" + Math.round(dog.m_21233_()) +
                "; weather=" + (level.m_46470_() ? "storm" : level.m_46471_() ? "rain" : "clear") +
                "; underground=" + (!level.m_45527_(dog.m_20183_()) && dog.m_20186_() < level.m_5736_() - 8);
    }

    /**
     * Expects to be called every player tick. Cancelling comes first, then plan steps every 5
     * ticks, then expiry and autonomy every 20 ticks.
     */
    public static void tick(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) { cancel(player); return; }
        long now = player.f_8924_.m_129783_().m_46467_();
        if (player.f_19797_ % 5 == 0) advance(player, now);
        if (player.f_19797_ % 20 != 0) return;
        Pending expired = PENDING.get(player.m_20148_());
        // An answer expires once now reaches its expires time. A direct request's dog also gets
        // its face settled.
        if (expired != null && expired.expires <= now) {
            PENDING.remove(player.m_20148_());
            clearThought(player, expired);
            if (!expired.autonomous && player.m_284548_().m_8791_(expired.dog) instanceof companion dog)
                dog.settleFace();
        }
        Mode mode = MODES.get(player.m_20148_());
        // A missing NEXT entry defaults to now+600, so a player with no schedule is never due.
        if (mode == null || !mode.enabled || !mode.autonomous || PLANS.containsKey(player.m_20148_()) ||
                now < NEXT.getOrDefault(player.m_20148_(), now + 600)) return;
        // The reschedule happens before the dog is looked for, so a missing or unwilling dog also
        // waits 600 ticks.
        NEXT.put(player.m_20148_(), now + 600);
        companion dog = nearest(player);
        if (dog == null || !dog.canActNaturally(player) || !player.m_20148_().equals(dog.companionId())) return;
        // Facts go into a LinkedHashMap, so awareness sees them in a fixed order.
        LinkedHashMap<String, String> facts = new LinkedHashMap<>();
        facts.put("owner_health", Integer.toString(Math.round(player.m_21223_())));
        // Integer division groups food values: 16 through 19 all report 4.
        facts.put("owner_food", Integer.toString(player.m_36324_().m_38702_() / 4));
        facts.put("dog_health", Integer.toString(Math.round(dog.m_21223_())));
        facts.put("weather", player.m_284548_().m_46470_() ? "storm" :
                player.m_284548_().m_46471_() ? "rain" : "clear");
        facts.put("shelter", player.m_284548_().m_45527_(dog.m_20183_()) ? "outside" : "covered");
        facts.put("nearby", player.m_284548_().m_6443_(LivingEntity.class, dog.m_20191_().m_82400_(12), e ->
                e != dog && e != player && e.m_6084_() && !e.m_5833_()).stream().map(e ->
                BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString()).distinct().sorted()
                .limit(8).collect(Collectors.joining(", ")));
        // There is one awareness object per player, created on first use. A blank notice means
        // nothing worth saying, and a non-blank one still has to pass the request gates.
        String notice = AWARENESS.computeIfAbsent(player.m_20148_(), id -> new awareness()).observe(facts, now);
        if (!notice.isBlank()) request(player, dog, notice, true, true);
    }

    /**
     * The pending answer is removed before any check, so each ticket is used once. A late answer
     * with an old ticket is ignored.
     */
    public static void decide(ServerPlayer player, thoughts.Decision decision) {
        Pending pending = PENDING.get(player.m_20148_());
        if (pending == null || !pending.ticket.equals(decision.ticket())) return;
        PENDING.remove(player.m_20148_());
        Entity entity = player.m_284548_().m_8791_(pending.dog);
        if (entity instanceof tom tom) { decideTom(player, tom, pending, decision.response(), decision.failed()); return; }
        companion dog = entity instanceof companion found ? found : null;
        // The checks run in a fixed order and the first reason that applies wins. The null-dog
        // case is caught before dog is used.
        String refused = !enabled(player) ? "the provider was switched off"
                : !player.m_6084_() || player.m_5833_() ? "the owner cannot be heard"
                : pending.expires < player.f_8924_.m_129783_().m_46467_() ? "the answer came too late"
                : !(entity instanceof companion) ? "Jerry is not here"
                : !dog.canListenTo(player) ? "Jerry is not listening now"
                : dog.monster() || ritual.owns(dog) || intrigue.get(player.f_8924_).blocksActions(dog) ? "a scene holds Jerry"
                : dog.m_20280_(player) > 1024 ? "Jerry is too far away"
                : pending.revision != dog.actionRevision ? "Jerry was given something else to do"
                : pending.phase != dog.phase() ? "Jerry's phase changed"
                : null;
        if (refused != null) {
            // Refusals are logged only for direct requests; autonomous ones are dropped quietly.
            if (!pending.autonomous) LOG.info("Jerry set a provider answer aside: {}", refused);
            clearThought(player, pending);
            return;
        }
        clearThought(player, pending);
        // protocol.allowedPart narrows the response to what the current phase and mode allow.
        judgement response = protocol.allowedPart(decision.response(), dog.phase(), pending.autonomous);
        // An autonomous answer becomes a feeling plus at most the first action that is not "none".
        // The action is remembered only if actNaturally accepts it.
        if (pending.autonomous) {
            if (decision.failed() || !dog.canActNaturally(player)) return;
            dog.feelNaturally(response.emotion(), response.intensity(), response.seconds(), player);
            if (pending.actionsAllowed) response.actions().stream()
                    .filter(action -> !action.equals("none")).findFirst().ifPresent(action -> {
                        if (dog.actNaturally(action, player)) dog.remember("Chose on my own: " + action);
                    });
            return;
        }
        // When the provider failed or gave no actions, the words are tried locally. bodily is true
        // only when the provider did answer.
        if (pending.actionsAllowed && (decision.failed() || response.actions().isEmpty()) &&
                locally(player, dog, pending.words, response, !decision.failed())) return;
        // An answer with no actions and a weak feeling (NEUTRAL, or intensity below 15) ends
        // listening with nothing done.
        if (response.actions().isEmpty() && (response.emotion() == emotion.NEUTRAL || response.intensity() < 15)) {
            dog.cancelConsideration();
            dog.settleFace();
            return;
        }
        // Actions are dropped when not allowed, but the feeling is still shown after listening.
        Plan plan = new Plan(dog, pending.actionsAllowed ? response.actions() : List.of(),
                player.f_8924_.m_129783_().m_46467_());
        plan.awaiting = true;
        PLANS.put(player.m_20148_(), plan);
        // The callback does nothing if the plan was replaced or anything it relied on has changed.
        // Otherwise it releases the plan and runs its first step right away through advance, then
        // shows the feeling.
        dog.finishListening(player, () -> {
            if (PLANS.get(player.m_20148_()) != plan) return;
            if (!enabled(player) || !dog.canListenTo(player) || dog.actionRevision != pending.revision ||
                    dog.phase() != pending.phase || ritual.owns(dog) ||
                    intrigue.get(player.f_8924_).blocksActions(dog)) return;
            plan.awaiting = false;
            advance(player, player.f_8924_.m_129783_().m_46467_());
            dog.interpret(response.emotion(), response.intensity(), response.seconds(), player);
        });
    }

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * When the provider did answer, recognized words naming one of these orders are not handled
     * locally; Tom's check also uses this set.
     */
    private static final Set<order> SPOKEN = EnumSet.of(order.LISTEN,
            order.PRAISE, order.SCOLD, order.JEALOUS, order.APOLOGIZE, order.MOURN,
            order.REASSURE_STAY, order.QUESTION_BLOOD, order.QUESTION_BEHAVIOR, order.LEAVE);
    /**
     * All five maps are keyed by player UUID, so each player has at most one mode, pending answer,
     * plan, next-check tick and awareness.
     */
    private static final Map<UUID, Mode> MODES = new HashMap<>();
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Plan> PLANS = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    private static final Map<UUID, awareness> AWARENESS = new HashMap<>();

    private record Mode(boolean enabled, boolean autonomous) {}

    /**
     * revision and phase make stale answers detectable. previous and paused let clearThought undo
     * a thinkFor pause.
     */
    private record Pending(UUID ticket, UUID dog, long expires, long revision, int phase,
                           boolean autonomous, boolean actionsAllowed, activity previous,
                           int previousTicks, boolean paused, String words) {}

    /**
     * Steps are taken one at a time by advance. revision is refreshed after each step, so only a
     * change made outside the plan ends it. A plan lasts at most 2400 ticks.
     */
    private static final class Plan {
        final UUID dog;
        final int phase;
        final long expires;
        final ArrayDeque<String> steps;
        long revision;
        boolean started;
        boolean awaiting;

        Plan(LivingEntity dog, List<String> steps, long now) {
            this.dog = dog.m_20148_();
            // Anything other than a companion is treated as Tom: phase is 1 and the cast below
            // requires a tom.
            this.phase = dog instanceof companion jerry ? jerry.phase() : 1;
            this.expires = now + 2400;
            this.revision = dog instanceof companion jerry ? jerry.actionRevision : ((tom) dog).actionRevision;
            this.steps = new ArrayDeque<>(steps);
        }
    }

    /**
     * Tries, in order: a chained multi-request plan, a single request, then a single order. It
     * returns true once it has taken charge of the dog.
     */
    private static boolean locally(ServerPlayer player, companion dog, String words, judgement feeling, boolean bodily) {
        if (words == null || words.isBlank()) return false;
        boolean chained = obedience.chained(words);
        List<request> chain = chained ? obedience.plan(words) : List.of();
        request action = chain.isEmpty() ? request.recognize(words) : null;
        order ordered = chain.isEmpty() && action == null ? order.recognize(words) : null;
        // Gives up on no match, on LISTEN, or when a provider answer exists and the order is a
        // spoken one.
        if (chain.isEmpty() && action == null && (ordered == null || ordered == order.LISTEN || bodily && SPOKEN.contains(ordered))) return false;
        // Uses the provider's feeling when it is strong enough. Otherwise the mood comes from the
        // words at intensity 55 for 20 seconds.
        boolean felt = feeling.emotion() != emotion.NEUTRAL && feeling.intensity() >= 15;
        emotion mood = felt ? feeling.emotion() : emotion.fromWords(words);
        int intensity = felt ? feeling.intensity() : 55;
        int seconds = felt ? feeling.seconds() : 20;
        Runnable act = () -> {
            if (!chain.isEmpty()) dog.perform(chain, player);
            else if (action != null) dog.perform(action, player);
            else dog.order(ordered, player);
            dog.interpret(mood, intensity, seconds, player);
        };
        // If the dog still waits for this player's words, the action runs when listening ends;
        // otherwise it runs at once.
        if (dog.awaitingWordsFrom(player)) dog.finishListening(player, act);
        else act.run();
        return true;
    }

    /**
     * Tom's answer gets the same staleness checks, but with no phase or scene gates.
     */
    private static void decideTom(ServerPlayer player, tom tom, Pending pending, judgement decision, boolean failed) {
        if (!enabled(player) || !tom.canListenTo(player) || !tom.takesCompanionRole() ||
                pending.expires < player.f_8924_.m_129783_().m_46467_() ||
                tom.actionRevision != pending.revision || tom.m_20280_(player) > 1024) {
            LOG.info("Tom set a provider answer aside");
            tom.cancelListening();
            return;
        }
        judgement response = protocol.allowedPart(decision, 1, false);
        // Only steps friendship supports are kept.
        List<String> steps = response.actions().stream().filter(friendship::supports).toList();
        // With no usable steps, words Tom recognizes run directly through friendship.execute.
        // Unrecognized words with a weak feeling end listening; a strong feeling still goes on as
        // an empty plan.
        if (failed || steps.isEmpty()) {
            if (!understoodByTom(pending.words, !failed)) {
                if (steps.isEmpty() && (response.emotion() == emotion.NEUTRAL || response.intensity() < 15)) {
                    tom.cancelListening();
                    return;
                }
            } else {
                String words = pending.words;
                tom.finishListening(player, () -> {
                    friendship.execute(tom, player, words);
                    if (response.emotion() != emotion.NEUTRAL && response.intensity() >= 15) {
                        tom.interpret(response.emotion(), response.seconds());
                    }
                });
                return;
            }
        }
        // An empty step list still makes a plan, so the feeling is shown after listening and
        // advance then removes the plan.
        Plan plan = new Plan(tom, steps, player.f_8924_.m_129783_().m_46467_());
        plan.awaiting = true;
        PLANS.put(player.m_20148_(), plan);
        tom.finishListening(player, () -> {
            if (PLANS.get(player.m_20148_()) != plan) return;
            if (!enabled(player) || !tom.canListenTo(player) || tom.actionRevision != pending.revision) return;
            plan.awaiting = false;
            advance(player, player.f_8924_.m_129783_().m_46467_());
            tom.interpret(response.emotion(), response.seconds());
        });
    }

    /**
     * Stricter than locally: JEALOUS is also rejected, and chained words count only when the plan
     * they give is not empty.
     */
    private static boolean understoodByTom(String words, boolean bodily) {
        if (words == null || words.isBlank()) return false;
        if (obedience.chained(words)) return !obedience.plan(words).isEmpty();
        if (request.recognize(words) != null) return true;
        order ordered = order.recognize(words);
        return ordered != null && ordered != order.LISTEN && ordered != order.JEALOUS
                && (!bodily || !SPOKEN.contains(ordered));
    }

    /**
     * Ends the plan when anything has changed, allowing an m_20280_ of up to 4096, looser than the
     * 1024 used for requests.
     */
    private static void advance(ServerPlayer player, long now) {
        Plan plan = PLANS.get(player.m_20148_());
        if (plan == null) return;
        Entity entity = player.m_284548_().m_8791_(plan.dog);
        if (entity instanceof tom tom) { advanceTom(player, tom, plan, now); return; }
        if (!enabled(player) || now > plan.expires || !(entity instanceof companion dog) ||
                !dog.canListenTo(player) || dog.monster() || ritual.owns(dog) ||
                intrigue.get(player.f_8924_).blocksActions(dog) ||
                dog.actionRevision != plan.revision ||
                dog.phase() != plan.phase || dog.m_20280_(player) > 4096) {
            PLANS.remove(player.m_20148_()); return;
        }
        if (plan.awaiting) return;
        // A REFUSE activity after a step ends the whole plan and is remembered.
        if (plan.started && dog.activity() == activity.REFUSE) { dog.remember("Declined the previous request."); PLANS.remove(player.m_20148_()); return; }
        // Waits while the dog is still busy with the last step.
        if (plan.started && (dog.working() || dog.actionTicks > 0 || dog.m_5448_() != null)) return;
        if (plan.started) dog.remember("The previous step ended.");
        if (plan.steps.isEmpty()) { PLANS.remove(player.m_20148_()); return; }
        // Each step must be a name request recognizes or an exact order constant name, because
        // valueOf throws on anything else. "none" uses up a turn without acting.
        String step = plan.steps.removeFirst();
        if (!step.equals("none")) {
            request action = request.recognize(step);
            if (action != null) dog.perform(action, player);
            else dog.order(order.valueOf(step), player);
            dog.remember("Tried: " + step);
        }
        // Takes in the revision change the step itself caused, so the next check only trips on
        // outside changes.
        plan.revision = dog.actionRevision;
        plan.started = true;
    }

    /**
     * Mirrors advance for Tom without the phase or REFUSE handling. Steps go straight to
     * friendship.execute.
     */
    private static void advanceTom(ServerPlayer player, tom tom, Plan plan, long now) {
        if (!enabled(player) || now > plan.expires || !tom.canListenTo(player) ||
                !tom.takesCompanionRole() || tom.actionRevision != plan.revision ||
                tom.m_20280_(player) > 4096) { PLANS.remove(player.m_20148_()); return; }
        if (plan.awaiting) return;
        if (plan.started && (tom.working() || tom.taskTicks() > 0 || tom.m_5448_() != null)) return;
        if (plan.steps.isEmpty()) { PLANS.remove(player.m_20148_()); return; }
        String step = plan.steps.removeFirst();
        if (!step.equals("none")) friendship.execute(tom, player, step);
        plan.revision = tom.actionRevision;
        plan.started = true;
    }

    /**
     * Acts only on paused answers, and only if the dog is unchanged and still thinking. STAY and
     * SLEEP come back as they were; any other earlier activity becomes FOLLOW.
     */
    private static void clearThought(ServerPlayer player, Pending pending) {
        if (pending == null || !pending.paused) return;
        Entity entity = player.m_284548_().m_8791_(pending.dog);
        if (entity instanceof companion dog && dog.canListenTo(player) &&
                dog.actionRevision == pending.revision && dog.thinking()) {
            dog.activity(pending.previous == activity.STAY || pending.previous == activity.SLEEP
                    ? pending.previous : activity.FOLLOW, 0);
        }
    }
}
