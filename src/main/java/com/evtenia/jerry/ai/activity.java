/*
 * Lists the companion's activities, each with the animation name it plays. Several share a name,
 * such as sniff or walk, and allowsWalking rules out six that keep the dog still.
 */
package com.evtenia.jerry.ai;

public enum activity {
    IDLE("idle"), FOLLOW("walk"), STAY("sit"), ROLL("roll"), SPEAK("speak"), FETCH("sniff"),
    GATHER("sniff"), FIND_IRON("sniff"), HOME("walk"), SLEEP("sleep"), CHEST("chest"),
    MARK("mark"), UPRIGHT("upright"), HUG("hug"), LISTEN("listen"), REFUSE("refuse"),
    ATTACK("attack"), SNIFF("sniff"), WATCH("watch"), WASH("wash"), FUNNY("funny"), REST("sleep");

    public final String animation;

    activity(String animation) {
        this.animation = animation;
    }

    public boolean allowsWalking() {
        return this != REST && this != SLEEP && this != STAY && this != FUNNY
                && this != ROLL && this != ATTACK;
    }
}
