// Stand-in for WorldEdit's API, written from ZalviFen's calls: a player's cuboid selection.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

public final class LocalSession {
    private World world;
    private Region region;

    /** Selects the cuboid between two corners. */
    public void selectCuboid(World world, BlockVector3 first, BlockVector3 second) {
        this.world = world;
        region = new Region(first, second);
    }

    /** The world of the selection, or null when there is none. */
    public World getSelectionWorld() { return world; }

    public Region getSelection(World world) throws IncompleteRegionException {
        if (region == null || !world.equals(this.world)) throw new IncompleteRegionException();
        return region;
    }
}
