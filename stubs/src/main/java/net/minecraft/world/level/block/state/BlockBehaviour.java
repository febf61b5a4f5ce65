// Stand-in for Minecraft's BlockBehaviour: what a block does and how it is built (its Properties), for running the mod without the game.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    public RenderShape m_7514_(BlockState state) {
        return properties.air ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    // The outline shape; full blocks by default, nothing for air.
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    public VoxelShape collisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    // Called after the state was placed in a level.
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
    }

    // A tick scheduled with Level.m_186460_ has come due.
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    // What a block is made with.
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean dynamicShape;
        boolean dropsItself = true;
        boolean air;
        boolean replaceable;

        public static Properties m_284310_() { return new Properties(); }

        // A copy of another block's properties.
        public static Properties m_60926_(BlockBehaviour block) {
            // Only the fields this stub keeps are copied, while the game's copy also carries
            // friction, map colour, the tool requirement and more, none of which exist here.
            Properties from = block.properties, copy = new Properties();
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.soundType = from.soundType;
            copy.lightEmission = from.lightEmission;
            copy.hasCollision = from.hasCollision;
            copy.canOcclude = from.canOcclude;
            copy.dynamicShape = from.dynamicShape;
            copy.dropsItself = from.dropsItself;
            copy.air = from.air;
            copy.replaceable = from.replaceable;
            return copy;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        // The shape depends on the state, so nothing may cache it.
        public Properties m_60988_() {
            this.dynamicShape = true;
            return this;
        }

        // Breaking drops nothing.
        public Properties m_222994_() {
            this.dropsItself = false;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /**
         * Besides marking air, this also makes the block replaceable, without drops and without
         * collision, while in the game air() only sets the air flag and the air block asks for the
         * rest separately.
         */
        public Properties air() {
            this.air = true;
            this.replaceable = true;
            this.dropsItself = false;
            return noCollision();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public float destroyTime() { return destroyTime; }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isAir() { return air; }
        public boolean isReplaceable() { return replaceable; }
        public boolean dropsItself() { return dropsItself; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
    }
}
