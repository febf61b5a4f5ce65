/*
 * Chooses which kinds of encounter may come next and supplies their tick limits and rest lengths.
 * The two-argument choices builds a candidate list from the surroundings, in which a kind may
 * appear twice, and leaves out the previous kind. The three-argument overload then gates kinds by
 * story day and removes the duplicates.
 */
package com.evtenia.jerry.ai;

import java.util.ArrayList;
import java.util.List;

public final class eligibility {
    public enum Kind { COMPANY, WARNING, CAT, PICKLES, HUNT }

    public record Surroundings(boolean night, boolean outdoors, boolean sheltered,
                               boolean otherPets, boolean peaceful, int incidents) {}

    private eligibility() {}

    public static List<Kind> choices(Surroundings place, Kind previous, int storyDay) {
        // Example: sheltered, outdoors in daytime, previous CAT, storyDay 1 gives [COMPANY,
        // WARNING, WARNING] from the inner call, and the filter and distinct reduce it to
        // [WARNING].
        return choices(place, previous).stream().filter(kind -> switch (kind) {
            case COMPANY, HUNT -> storyDay >= 3;
            case WARNING -> true;
            case CAT -> storyDay >= 2;
            case PICKLES -> storyDay >= 4;
        }).distinct().toList();
    }

    public static List<Kind> choices(Surroundings place, Kind previous) {
        ArrayList<Kind> choices = new ArrayList<>();
        choices.add(Kind.COMPANY);
        choices.add(Kind.WARNING);
        if (place.outdoors()) choices.add(Kind.CAT);
        if (place.night() && place.outdoors() && place.incidents() > 0) choices.add(Kind.PICKLES);
        if (place.night() && !place.peaceful() && place.incidents() >= 2) choices.add(Kind.HUNT);
        if (place.sheltered()) choices.add(Kind.WARNING);
        if (place.otherPets()) choices.add(Kind.COMPANY);
        // Every copy of the previous kind is removed, so the same kind is never offered twice in a
        // row.
        choices.removeIf(kind -> kind == previous);
        return List.copyOf(choices);
    }

    public static int limit(Kind kind) { return switch (kind) {
        // 17 * 1_200 is 20,400 ticks; ordinaryCompany's 18,000 cut-off falls below this limit.
        case COMPANY -> 17 * 1_200;
        case WARNING -> 20 * 60;
        case CAT -> 90 * 20;
        case PICKLES -> 120 * 20;
        case HUNT -> 20 * 60;
    }; }

    public static boolean ordinaryCompany(int ticks) { return ticks < 15 * 1_200; }

    public static int rest(int minimumMinutes, int completed, int variation) {
        // Example: rest(5, 8, -1) = 6,000 + floorMod(-1, 4) 3 * 1,200 = 3,600 + 2,400 (8 % 4 == 0)
        // = 12,000. floorMod keeps a negative variation within 0..3, and completed 0 also earns
        // the 2,400 bonus.
        return minimumMinutes * 1_200 + Math.floorMod(variation, 4) * 1_200
                + (completed % 4 == 0 ? 2_400 : 0);
    }
}
