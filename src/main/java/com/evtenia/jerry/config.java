/*
 * Declares the mod's tunable settings as two Forge config specs. The server spec covers story
 * pacing, encounters, damage, world resets and cheat watching. The client spec covers microphone
 * input and spoken orders. One static initializer fills two builders in turn and freezes each with
 * build, so every public value handle is assigned exactly once, when the class loads. Both specs
 * are registered by the constructor in jerry, and Forge reads their files only after that.
 */
package com.evtenia.jerry;

import net.minecraftforge.common.ForgeConfigSpec;

/** World-balancing switches are shared by the server; presentation choices remain local. */
public final class config {
    /**
     * Registered with the SERVER config type, so each world keeps its own copy and a connected
     * client plays under the server's values, not its own.
     */
    public static final ForgeConfigSpec SERVER;
    /**
     * Registered with the CLIENT config type, so these microphone and voice settings stay on each
     * player's machine and are never taken from the server.
     */
    public static final ForgeConfigSpec CLIENT;

    public static final ForgeConfigSpec.IntValue STAGE_MINUTES;
    public static final ForgeConfigSpec.IntValue HEARING_RANGE;
    public static final ForgeConfigSpec.IntValue DAYS_PER_PHASE;
    public static final ForgeConfigSpec.IntValue PHASE_SECONDS;
    public static final ForgeConfigSpec.BooleanValue STARTER;
    public static final ForgeConfigSpec.BooleanValue RITUAL;
    public static final ForgeConfigSpec.BooleanValue SHARED_COMPANION;
    public static final ForgeConfigSpec.BooleanValue STORY;
    public static final ForgeConfigSpec.BooleanValue HURT_PETS;
    public static final ForgeConfigSpec.BooleanValue LAIR;
    public static final ForgeConfigSpec.BooleanValue GATHER_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue WOLF_ENCOUNTERS;
    public static final ForgeConfigSpec.BooleanValue ROAMING_HORROR;
    /**
     * The two quiet intervals share the range 1 to 120 minutes, so neither wait can be set to
     * zero.
     */
    public static final ForgeConfigSpec.IntValue HORROR_INTRO_MINUTES;
    public static final ForgeConfigSpec.IntValue HORROR_REST_MINUTES;
    public static final ForgeConfigSpec.DoubleValue WOLF_CHANCE;
    /**
     * The lower bound 0.05 means this setting can never remove damage entirely: at the minimum, a
     * 10-point hit still deals 0.5.
     */
    public static final ForgeConfigSpec.DoubleValue DAMAGE_TAKEN;
    public static final ForgeConfigSpec.BooleanValue DEATH_RESETS;
    public static final ForgeConfigSpec.BooleanValue PICKLES_WATCHES;
    /**
     * Unlike the horror intervals, this range starts at 0, so the grace period may be switched off
     * completely.
     */
    public static final ForgeConfigSpec.IntValue CHEAT_GRACE_MINUTES;

    /**
     * Compared against microphone RMS volume; the range 0.002 to 0.5 keeps the threshold above
     * zero, so silence alone never counts as sound.
     */
    public static final ForgeConfigSpec.DoubleValue MIC_THRESHOLD;
    public static final ForgeConfigSpec.ConfigValue<String> MICROPHONE;
    public static final ForgeConfigSpec.BooleanValue SHOW_MIC;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_NAME;

    static {
        // Keys are written to the generated file in the order they are defined on this builder.
        // Each comment call applies to the next define, so a comment placed after its define would
        // attach to the following key instead.
        ForgeConfigSpec.Builder server = new ForgeConfigSpec.Builder();
        SHARED_COMPANION = server
                .comment("One shared Jerry across all players and dimensions. Helpers can bait and use cages; only their builders can pack them up.")
                .define("singleJerry", true);
        STARTER = server
                .comment("Place a bone chest and a visible wild wolf at the beginning. Shared worlds use one starting wolf.")
                .define("starterEncounter", true);
        RITUAL = server
                .comment("Allow the ritual after its required story events, or every sixth day in Normal Mode.")
                .define("ritualCapture", true);
        STORY = server
                .comment("Allow Jerry's behavior to change over time.")
                .define("storyProgression", true);
        ROAMING_HORROR = server
                .comment("Recurring encounters during ordinary play. Scene commands remain available;")
                .comment("automatic ritual capture and the fixed replacement chapter are disabled in this mode.")
                .define("roamingHorror", true);
        // Default 15 minutes; values outside 1 to 120 fail the spec's validation.
        HORROR_INTRO_MINUTES = server
                .comment("Introductory quiet interval. Story progression caps this wait at one minute.")
                .defineInRange("horrorIntroductionMinutes", 15, 1, 120);
        HORROR_REST_MINUTES = server
                .comment("Quiet play between encounters. Story progression caps the total wait at two minutes.")
                .defineInRange("horrorRestMinutes", 5, 1, 120);
        STAGE_MINUTES = server
                .comment("Legacy setting retained for the minimum interval between pet incidents; phases now use daysPerPhase.")
                .defineInRange("minutesPerStage", 8, 1, 240);
        // At least one day per phase; the upper bound of 30 limits how slow the story can be made.
        DAYS_PER_PHASE = server
                .comment("World-day transitions per story phase. Sleeping advances the day; setting time backwards never lowers a phase.")
                .defineInRange("daysPerPhase", 1, 1, 30);
        // The only server key defined without a comment; its default of 32 sits inside the allowed
        // 8 to 96.
        HEARING_RANGE = server.defineInRange("hearingRange", 32, 8, 96);
        PHASE_SECONDS = server
                .comment("Active seconds between later story phases. Required events still finish first.")
                .defineInRange("laterPhaseSeconds", 180, 30, 1800);
        HURT_PETS = server
                .comment("Jealous Jerry can kill nearby wolves owned by the same player during story events.")
                .define("jealousyCanHarmPets", true);
        LAIR = server
                .comment("Build a cellar in natural terrain beside the recognized house. Respects mobGriefing.")
                .define("generateCellar", true);
        GATHER_BLOCKS = server
                .comment("Gathering breaks nearby natural logs or flowers. Respects mobGriefing.")
                .define("allowGathering", true);
        WOLF_ENCOUNTERS = server
                .comment("Try to spawn a wild wolf 25 blocks away every five minutes in the Overworld.")
                .define("wildWolfEncounters", true);
        // A probability: 0.0 and 1.0 are both allowed, and the default of 1.0 makes every
        // five-minute check attempt a spawn.
        WOLF_CHANCE = server
                .comment("Chance per five-minute attempt. 1 always attempts an encounter; wolves remain wild until tamed.")
                .defineInRange("wildWolfChance", 1.0, 0.0, 1.0);
        DAMAGE_TAKEN = server
                .comment("Share of every hit that players actually take. 0.5 halves all damage.")
                .defineInRange("damageTaken", 0.5, 0.05, 1.0);
        DEATH_RESETS = server
                .comment("A player's death restarts the world for everyone: the original terrain returns, inventories are emptied and everybody wakes at the starting chest. Normal Mode keeps the terrain.")
                .define("deathResetsWorld", true);
        PICKLES_WATCHES = server
                .comment("After the grace period Mr. Pickles stops creative mode, spectator mode and cheat commands. The server console and command blocks are never stopped.")
                .define("picklesWatches", true);
        CHEAT_GRACE_MINUTES = server
                .comment("Minutes of play before Mr. Pickles starts watching for cheats.")
                .defineInRange("cheatGraceMinutes", 5, 0, 120);
        // Freezes the server spec; any define added below this line would not belong to SERVER.
        SERVER = server.build();

        ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();
        MIC_THRESHOLD = client
                .comment("Minimum microphone RMS volume. Increase if background noise attracts Jerry.")
                .defineInRange("microphoneThreshold", 0.025, 0.002, 0.5);
        // A plain string value with no range check; whatever text the player enters is kept as is.
        MICROPHONE = client
                .comment("Part of a Java audio input device name; empty uses the system default.")
                .define("microphoneDevice", "");
        // Has no comment, unlike its neighbours, so the file shows only the key and its default.
        SHOW_MIC = client.define("showMicrophoneIndicator", true);
        REQUIRE_NAME = client
                .comment("Require Jerry's name before a spoken order. Jerry keeps listening for eight seconds after his name.")
                .define("requireName", true);
        // Freezes the client spec after its four keys; both specs are now complete before either
        // is registered.
        CLIENT = client.build();
    }

    /**
     * Only static handles are exposed, so the class is never instantiated.
     */
    private config() {}
}
