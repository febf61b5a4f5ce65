// Stand-in for the animation library's StatelessAnimatable: marker supertype, sealed to the stateless objects.
package com.evtenia.jerry.internal.animation.animatable.stateless;

public sealed interface StatelessAnimatable permits StatelessGeoObject {
}
