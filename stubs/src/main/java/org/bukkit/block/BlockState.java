// Stand-in for Paper's API, written from ZalviFen's calls: a copy of a block's state.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Writes the state back to the world. */
    public boolean update() {
        return true;
    }
}
