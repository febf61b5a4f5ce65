// Stand-in for the animation library's BakedGeoModel: the baked bone tree of one geometry file.
package com.evtenia.jerry.internal.animation.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones, int textureWidth, int textureHeight) {
    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
