package dev.zalvifen;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** One swatch of the palette: block material, its block data, name and text colour. */
record ColorBP(String id, Material material, BlockData data, String name, TextColor textColor) {

    /** Legacy colour code built from this swatch's text colour. */
    String legacyColor() {
        // asHexString gives "#rrggbb", so pure red becomes "&#ff0000".
        return "&" + textColor.asHexString();
    }
}
