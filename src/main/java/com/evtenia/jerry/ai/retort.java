/*
 * Turns the player's words into a reaction: choose tests English and Spanish keyword groups, gated
 * by phase and ritualKnown, and picks among the candidates with variation. pose gives a pose
 * number per reaction, moves flags a fixed set of reactions, and hostile decides whether the words
 * are an insult.
 */
package com.evtenia.jerry.ai;

public enum retort {
	STARE, SIDE_EYE, LOOK_AWAY, SMILE, DOOR, PETS, BED, BACK_AWAY, FREEZE, PEEK,
	APPROACH, ANGRY, STRETCH, HEAD_TILT, SHIVER, LOOK_BEHIND, TEETH, CIRCLE, SNIFF,
	PUPPY_EYES, WATCH_HANDS, DELAYED_SMILE, WATCH_DOOR, STARE_AT_FLOOR, RETREAT,
	SILENT_GRIN, WATCH_TOM, SHADOW_TOM, AVOID_TOM, EMPTY_STARE, HOLD_BREATH;

	public static retort choose(String words, int phase, boolean ritualKnown, int variation) {
		// Groups are tested in order and the first match wins, so "smile by the door" returns a
		// smile reaction and never DOOR; reordering the checks changes the results.
		var text = order.normalize(words);
		if (text.matches(".*\\b(sword|weapon|knife|axe|espada|arma|cuchillo|hacha)\\b.*"))
			return phase >= 2 ? variant(variation, WATCH_HANDS, RETREAT, DELAYED_SMILE) : STARE;
		if (text.matches(".*\\b(smile|laugh|sonrie|sonrisa|rie|risa)\\b.*"))
			return phase >= 3 ? variant(variation, DELAYED_SMILE, SILENT_GRIN, TEETH) : FREEZE;
		if (text.matches(".*\\b(noise|sound|knock|ruido|sonido|golpes)\\b.*"))
			return phase >= 2 ? variant(variation, WATCH_DOOR, LOOK_BEHIND, STARE_AT_FLOOR) : STARE;
		if (text.matches(".*\\b(neck|body|tall|stretch|cuello|cuerpo|alto|estira|estirate)\\b.*"))
			return phase >= 2 ? STRETCH : STARE;
		if (text.matches(".*\\b(pickles|demon|demonio)\\b.*"))
			return ritualKnown ? variant(variation, LOOK_BEHIND, SHIVER, FREEZE) : FREEZE;
		if (text.matches(".*\\b(ritual|hell|sacrifice|infierno|sacrificio)\\b.*"))
			return ritualKnown ? variant(variation, LOOK_AWAY, SHIVER, LOOK_BEHIND, WATCH_DOOR, STARE_AT_FLOOR)
					: variant(variation, STARE, HEAD_TILT, FREEZE);
		if (text.matches(".*\\b(blood|sangre|dead|muerto|killed|mataste)\\b.*"))
			return phase >= 3 ? SMILE : SIDE_EYE;
		if (text.matches(".*\\b(tom)\\b.*"))
			return variant(variation, WATCH_TOM, AVOID_TOM, SHADOW_TOM);
		if (text.matches(".*\\b(cat|cats|gato|gatos|dog|dogs|perro|perros)\\b.*")) return PETS;
		if (text.matches(".*\\b(home|door|outside|casa|puerta|salir)\\b.*")) return DOOR;
		if (text.matches(".*\\b(bed|sleep|cama|dormir)\\b.*")) return BED;
		if (text.matches(".*\\b(bone|food|hungry|eat|hueso|comida|hambre|comer)\\b.*"))
			return variant(variation, WATCH_HANDS, SNIFF, TEETH);
		if (text.matches(".*\\b(play|ball|jugar|pelota|juega)\\b.*"))
			return phase >= 2 ? CIRCLE : HEAD_TILT;
		if (text.matches(".*\\b(scared|afraid|miedo|asustas|scary)\\b.*"))
			return variant(variation, PUPPY_EYES, APPROACH, TEETH);
		if (text.matches(".*\\b(listen|hear|talk|speak|escucha|oyes|habla|hablar)\\b.*"))
			return variant(variation, HEAD_TILT, LOOK_BEHIND, FREEZE);
		if (text.matches(".*\\b(real|fake|impostor|falso|replace|reemplazo)\\b.*"))
			return phase >= 3 ? PEEK : FREEZE;
		if (text.matches(".*\\b(come|follow|ven|sigueme)\\b.*")) return BACK_AWAY;
		if (text.matches(".*\\b(sit|stay|quiet|sientate|quieto)\\b.*")) return LOOK_AWAY;
		if (text.matches(".*\\b(love|good|best|quiero|bueno|mejor)\\b.*")) return FREEZE;
		// Words that match no group fall back to a pool of 20 reactions from phase 2 on, or to 4
		// reactions before it.
		var choices = phase >= 2
				? new retort[] { STARE, SIDE_EYE, SMILE, PEEK, APPROACH, BACK_AWAY,
					STRETCH, HEAD_TILT, SHIVER, LOOK_BEHIND, TEETH, CIRCLE, SNIFF,
					PUPPY_EYES, WATCH_HANDS, DELAYED_SMILE, WATCH_DOOR,
					STARE_AT_FLOOR, RETREAT, SILENT_GRIN }
				: new retort[] { STARE, SIDE_EYE, LOOK_AWAY, FREEZE };
		return choices[Math.floorMod(variation, choices.length)];
	}

	private static retort variant(int variation, retort... choices) {
		// floorMod keeps the index in range for a negative variation: -1 over three choices picks
		// the last one.
		return choices[Math.floorMod(variation, choices.length)];
	}

	public int pose() {
		// Reactions without a dedicated pose map to 0.
		return switch (this) {
			case STRETCH -> 25;
			case HEAD_TILT -> 26;
			case SHIVER, SILENT_GRIN -> 27;
			case LOOK_BEHIND -> 28;
			case WATCH_HANDS, STARE_AT_FLOOR -> 29;
			default -> 0;
		};
	}

	public static boolean hostile(String words) {
		var text = order.normalize(words);
		// Any negation word vetoes the whole sentence, so "you are not stupid" and even "no,
		// idiot" count as not hostile.
		if (text.matches(".*\\b(not|never|no|nunca)\\b.*")) return false;
		// Otherwise the words must read as non-positive and also contain one of the insult
		// phrases; multiword phrases such as "bad dog" are matched against the normalized text.
		return !emotion.fromWords(words).positive()
				&& text.matches(".*\\b(stupid|bad dog|hate you|idiot|shut up|tonto|perro malo|te odio|idiota|callate)\\b.*");
	}

	public boolean moves() {
		return this == DOOR || this == BED || this == BACK_AWAY
				|| this == APPROACH || this == CIRCLE || this == SNIFF || this == RETREAT
				|| this == SHADOW_TOM || this == AVOID_TOM;
	}
}
