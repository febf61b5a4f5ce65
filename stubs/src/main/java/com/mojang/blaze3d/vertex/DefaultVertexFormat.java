// Stand-in for Blaze3D's DefaultVertexFormat: the built-in vertex formats as named element lists.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    // position, colour, texture, overlay, light, normal (entities)
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    // position, colour
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", List.of("Position", "Color"));
    // position, colour, texture
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex", List.of("Position", "Color", "UV0"));
}
