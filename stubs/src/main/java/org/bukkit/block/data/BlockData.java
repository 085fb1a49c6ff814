// Stand-in for Paper's API, written from ZalviFen's calls: a block's data, here only its material.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }

    /** The form Bukkit.createBlockData reads back, such as "minecraft:red_wool". */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData other && other.material == material;
    }

    @Override
    public int hashCode() { return material.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
