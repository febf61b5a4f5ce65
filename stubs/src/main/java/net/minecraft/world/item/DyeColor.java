// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their ids and names, for running the mod without the game.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE("white", 0xF9FFFE), ORANGE("orange", 0xF9801D), MAGENTA("magenta", 0xC74EBD), LIGHT_BLUE("light_blue", 0x3AB3DA),
    YELLOW("yellow", 0xFED83D), LIME("lime", 0x80C71F), PINK("pink", 0xF38BAA), GRAY("gray", 0x474F52),
    LIGHT_GRAY("light_gray", 0x9D9D97), CYAN("cyan", 0x169C9C), PURPLE("purple", 0x8932B8), BLUE("blue", 0x3C44AA),
    BROWN("brown", 0x835432), GREEN("green", 0x5E7C16), RED("red", 0xB02E26), BLACK("black", 0x1D1D21);

    private final String name;
    private final float[] textureDiffuseColors;

    DyeColor(String name, int color) {
        this.name = name;
        this.textureDiffuseColors = new float[] {(color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F};
    }

    // The colour as red, green and blue from 0 to 1.
    public float[] m_41068_() {
        return textureDiffuseColors;
    }

    public int m_41060_() {
        return ordinal();
    }

    // The colour with this id; unknown ids give white.
    public static DyeColor m_41053_(int id) {
        return id < 0 || id >= values().length ? WHITE : values()[id];
    }

    @Override
    public String toString() {
        return name;
    }
}
