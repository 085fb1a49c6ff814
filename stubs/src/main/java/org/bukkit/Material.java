// Stand-in for Paper's API, written from ZalviFen's calls: the blocks and items the plugin, its config.yml and the console name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only these materials exist, so matchMaterial gives null for any other name that Paper would
 * know.
 */
public enum Material {
    AIR(true, false), STONE(true, true), GLASS(true, true), BARRIER(true, true), OAK_SIGN(true, true),
    WHITE_WOOL(true, true), ORANGE_WOOL(true, true), MAGENTA_WOOL(true, true), LIGHT_BLUE_WOOL(true, true),
    YELLOW_WOOL(true, true), LIME_WOOL(true, true), PINK_WOOL(true, true), GRAY_WOOL(true, true),
    LIGHT_GRAY_WOOL(true, true), CYAN_WOOL(true, true), PURPLE_WOOL(true, true), BLUE_WOOL(true, true),
    BROWN_WOOL(true, true), GREEN_WOOL(true, true), RED_WOOL(true, true), BLACK_WOOL(true, true),
    NETHER_STAR(false, true), STICK(false, true), DIAMOND(false, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isAir() { return this == AIR; }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** The material of "red_wool", "RED_WOOL" or "minecraft:red_wool", or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
