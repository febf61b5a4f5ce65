// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their ids and names, for running the mod without the game.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE("white"), ORANGE("orange"), MAGENTA("magenta"), LIGHT_BLUE("light_blue"), YELLOW("yellow"), LIME("lime"),
    PINK("pink"), GRAY("gray"), LIGHT_GRAY("light_gray"), CYAN("cyan"), PURPLE("purple"), BLUE("blue"),
    BROWN("brown"), GREEN("green"), RED("red"), BLACK("black");

    private final String name;

    DyeColor(String name) {
        this.name = name;
    }

    public int m_41060_() {
        return ordinal();
    }

    // The colour with this id; unknown ids give white.
    public static DyeColor m_41053_(int id) {
        return id < 0 || id >= values().length ? WHITE : values()[id];
    }

    public String m_41065_() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
