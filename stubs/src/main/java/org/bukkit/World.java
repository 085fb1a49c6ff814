// Stand-in for Paper's API, written from ZalviFen's calls: a flat world (STONE at y <= 0, AIR above);
// the blocks and signs set are saved to <name>/bloques.txt at the end of each tick that changed them.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private static final BlockData STONE = Material.STONE.createBlockData();
    private static final BlockData AIR = Material.AIR.createBlockData();

    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.builder().hexColors().build();

    private final String name;
    private final File file;
    private boolean changed;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final Map<List<Integer>, Component[]> signs = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    /** Chunks kept loaded, as chunk x and z; the server sets them every tick. */
    final Set<List<Integer>> loadedChunks = new HashSet<>();

    /** The world of that name, with the blocks saved in its folder. */
    public World(String name, File folder) {
        this.name = name;
        file = new File(folder, name + "/bloques.txt");
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\\|", -1);
                String[] at = parts[0].split(" ");
                int x = Integer.parseInt(at[0]);
                int y = Integer.parseInt(at[1]);
                int z = Integer.parseInt(at[2]);
                setBlockData(x, y, z, Bukkit.createBlockData(at[3]));
                if (parts.length == 5) {
                    Component[] lines = new Component[4];
                    for (int i = 0; i < 4; i++) lines[i] = TEXT.deserialize(parts[i + 1]);
                    setSignLines(x, y, z, lines);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the blocks and signs set, when they changed since the last save. */
    public void save() {
        if (!changed) return;
        List<String> lines = new ArrayList<>();
        blocks.forEach((pos, data) -> {
            StringBuilder line = new StringBuilder(pos.get(0) + " " + pos.get(1) + " " + pos.get(2) + " "
                    + data.getAsString());
            Component[] sign = signs.get(pos);
            if (sign != null) for (Component text : sign) line.append('|').append(TEXT.serialize(text));
            lines.add(line.toString());
        });
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changed = false;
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
        changed = true;
        if (!data.getMaterial().name().endsWith("_SIGN")) signs.remove(pos);
    }

    public Component[] signLines(int x, int y, int z) {
        return signs.get(List.of(x, y, z));
    }

    public void setSignLines(int x, int y, int z, Component[] lines) {
        signs.put(List.of(x, y, z), lines);
        changed = true;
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
