// Stand-in for Minecraft's BlockStateProperties: the block state properties blocks share, for running the mod without the game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");

    // Shared by the vanilla blocks of this stand-in.
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty POWERED = BooleanProperty.m_61465_("powered");
    public static final BooleanProperty OCCUPIED = BooleanProperty.m_61465_("occupied");
    public static final BooleanProperty ATTACHED = BooleanProperty.m_61465_("attached");
    public static final BooleanProperty DISARMED = BooleanProperty.m_61465_("disarmed");
    public static final BooleanProperty NORTH = BooleanProperty.m_61465_("north");
    public static final BooleanProperty EAST = BooleanProperty.m_61465_("east");
    public static final BooleanProperty SOUTH = BooleanProperty.m_61465_("south");
    public static final BooleanProperty WEST = BooleanProperty.m_61465_("west");
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.m_61587_("part", BedPart.class);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.m_61587_("type", ChestType.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.m_61587_("type", SlabType.class);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.m_61587_("axis", Direction.Axis.class);
    public static final IntegerProperty LEVEL = IntegerProperty.m_61631_("level", 0, 15);
    public static final IntegerProperty CANDLES = IntegerProperty.m_61631_("candles", 1, 4);
    public static final DirectionProperty VERTICAL_DIRECTION = DirectionProperty.m_156003_("vertical_direction",
            Direction.UP, Direction.DOWN);
    public static final EnumProperty<DripstoneThickness> DRIPSTONE_THICKNESS = EnumProperty.m_61587_("thickness",
            DripstoneThickness.class);

    private BlockStateProperties() {}
}
