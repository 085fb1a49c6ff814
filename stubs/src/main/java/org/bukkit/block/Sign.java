// Stand-in for Paper's API, written from ZalviFen's calls: a sign's front lines.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public final class Sign extends BlockState {
    private final Component[] lines;

    Sign(Block block, Component[] lines) {
        super(block);
        this.lines = lines;
    }

    /** Only the front is kept; both sides read and write the same four lines. */
    public SignSide getSide(Side side) {
        return new SignSide(lines);
    }

    @Override
    public boolean update() {
        Block block = getBlock();
        block.getWorld().setSignLines(block.getX(), block.getY(), block.getZ(), lines.clone());
        return true;
    }
}
