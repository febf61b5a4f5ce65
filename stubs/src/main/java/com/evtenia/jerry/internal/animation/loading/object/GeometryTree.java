// Stand-in for the animation library's GeometryTree: a raw model's bones linked into parent and child nodes.
package com.evtenia.jerry.internal.animation.loading.object;

import com.evtenia.jerry.internal.animation.loading.json.raw.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeometryTree {
    private final Model.Description properties;
    private final List<Node> topLevelBones;

    private GeometryTree(Model.Description properties, List<Node> topLevelBones) {
        this.properties = properties;
        this.topLevelBones = topLevelBones;
    }

    public Model.Description properties() {
        return properties;
    }

    public List<Node> topLevelBones() {
        return topLevelBones;
    }

    // Uses the file's first geometry; a bone whose parent is missing becomes a top-level bone.
    public static GeometryTree fromModel(Model model) {
        if (model == null || model.geometry == null || model.geometry.length == 0)
            throw new IllegalArgumentException("Geometry file holds no geometry");
        Model.Geometry geometry = model.geometry[0];
        Model.Description description = geometry.description != null ? geometry.description : new Model.Description();
        Map<String, Node> nodes = new LinkedHashMap<>();
        if (geometry.bones != null)
            for (Model.Bone bone : geometry.bones) nodes.put(bone.name, new Node(bone, new ArrayList<>()));
        List<Node> top = new ArrayList<>();
        for (Node node : nodes.values()) {
            Node parent = node.bone().parent == null ? null : nodes.get(node.bone().parent);
            if (parent == null) top.add(node);
            else parent.children().add(node);
        }
        return new GeometryTree(description, top);
    }

    public record Node(Model.Bone bone, List<Node> children) {
    }
}
