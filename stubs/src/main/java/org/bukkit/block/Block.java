// Stand-in for Paper's API, written from ZalviFen's calls: one position of a world; its data lives in the world.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Reads and writes one position's data held in its world; the physics flag is ignored, with no
 * neighbour updates either way, and useSnapshot is ignored too, sign lines always being copied.
 */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    public void setType(Material material) {
        setBlockData(material.createBlockData(), true);
    }

    public void setBlockData(BlockData data, boolean physics) {
        world.setBlockData(x, y, z, data);
    }

    /** A sign's state for sign blocks, a plain state for the rest. */
    public BlockState getState() {
        if (!getType().name().endsWith("_SIGN")) return new BlockState(this);
        Component[] lines = world.signLines(x, y, z);
        return new Sign(this, lines == null ? new Component[] {Component.empty(), Component.empty(),
                Component.empty(), Component.empty()} : lines.clone());
    }

    public BlockState getState(boolean useSnapshot) {
        return getState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }
}
