/*
 * Joins StatelessAnimatable and GeoAnimatable without adding members; non-sealed leaves it open to
 * any implementer.
 */
package com.evtenia.jerry.internal.animation.animatable.stateless;

import com.evtenia.jerry.internal.animation.core.animatable.GeoAnimatable;

public non-sealed interface StatelessGeoObject extends StatelessAnimatable, GeoAnimatable {
}
