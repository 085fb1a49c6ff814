// Stand-in for WorldEdit's API, written from ZalviFen's calls: converts between Bukkit's and WorldEdit's types.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.world.World;

import org.bukkit.Bukkit;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static Player adapt(org.bukkit.entity.Player player) {
        return new Player(player.getUniqueId());
    }

    public static World adapt(org.bukkit.World world) {
        return new World(world.getName());
    }

    public static org.bukkit.World adapt(World world) {
        return Bukkit.getWorld(world.getName());
    }
}
