// Stand-in for Paper's API, written from ZalviFen's calls: a flat world (STONE at y <= 0, AIR above) whose blocks, signs and dropped items are kept in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private static final BlockData STONE = Material.STONE.createBlockData();
    private static final BlockData AIR = Material.AIR.createBlockData();

    private final String name;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final Map<List<Integer>, Component[]> signs = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    /** Chunks kept loaded, as chunk x and z; the server sets them every tick. */
    final Set<List<Integer>> loadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 1, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData blockData(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y <= 0 ? STONE : AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        List<Integer> pos = List.of(x, y, z);
        blocks.put(pos, data);
        if (!data.getMaterial().name().endsWith("_SIGN")) signs.remove(pos);
    }

    public Component[] signLines(int x, int y, int z) {
        return signs.get(List.of(x, y, z));
    }

    public void setSignLines(int x, int y, int z, Component[] lines) {
        signs.put(List.of(x, y, z), lines);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(List.of(x, z));
    }

    /** Drops an item entity, set up by the consumer before it is in the world. */
    public Item dropItem(Location location, ItemStack stack, Consumer<Item> setup) {
        Item item = new Item(location.clone(), stack);
        if (setup != null) setup.accept(item);
        items.add(item);
        return item;
    }

    /** The dropped items still in the world. */
    public List<Item> items() {
        items.removeIf(item -> !item.isValid());
        return items;
    }

    // Particles are not drawn: a renderer is not rebuilt.
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz,
            double speed) {
    }
}
