/*
 * A decorative block whose shape comes from a JSON table, read once when the class loads. Each
 * entry of the top-level array is one shape, built as the union of its boxes. The block state's
 * shape number picks which entry the block uses.
 */
package com.evtenia.jerry.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evtenia.jerry.internal.ProtectedResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class carving extends Block {

    /**
     * Must stay above SHAPE, because static fields initialise in order and SHAPE reads
     * SHAPES.length.
     */
    private static final VoxelShape[] SHAPES = shapes();

    /**
     * The range runs from 0 to the count minus one. A file with four shapes allows 0 to 3, so
     * every state value indexes SHAPES in bounds.
     */
    public static final IntegerProperty SHAPE = IntegerProperty.m_61631_("shape", 0, SHAPES.length - 1);

    public carving() {
        super(Properties.m_284310_().m_60913_(2, 6).m_60918_(SoundType.f_56742_).m_60955_().m_60988_());
        // New blocks default to the first shape in the file.
        m_49959_(m_49966_().m_61124_(SHAPE, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SHAPE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // SHAPE's range matches the array, so this lookup cannot run past its end.
        return SHAPES[state.m_61143_(SHAPE)];
    }

    private static VoxelShape[] shapes() {
        // A missing resource fails class loading with IllegalStateException instead of leaving
        // SHAPES empty.
        try (InputStream input = ProtectedResources.resource("/assets/jerry/shapes/carved_details.json")) {
            if (input == null) throw new IllegalStateException("Missing carved details");
            JsonArray data = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonArray();
            VoxelShape[] result = new VoxelShape[data.size()];
            for (int n = 0; n < result.length; n ++) {
                // Each shape starts empty, so an entry with no cubes yields an empty shape.
                VoxelShape shape = Shapes.m_83040_();
                for (JsonElement cube : data.get(n).getAsJsonArray()) {
                    // Each cube holds six numbers, read by position and passed in that order to
                    // m_49796_; a shorter array fails on get.
                    JsonArray c = cube.getAsJsonArray();
                    shape = Shapes.m_83110_(shape, m_49796_(c.get(0).getAsDouble(), c.get(1).getAsDouble(),
                            c.get(2).getAsDouble(), c.get(3).getAsDouble(), c.get(4).getAsDouble(),
                            c.get(5).getAsDouble()));
                }
                // The union is simplified once here, so every later lookup reuses the finished
                // shape.
                result[n] = shape.m_83296_();
            }
            return result;
        } catch (IOException error) {
            // Read errors are also rethrown unchecked, which aborts class initialisation.
            throw new IllegalStateException("Could not read carved details", error);
        }
    }
}
