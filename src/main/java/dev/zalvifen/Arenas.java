/*
 * Keeps every arena in an insertion-ordered map keyed by lower-cased name, saves them all to one
 * YAML file, and stores each arena's floor snapshot in its own file in the floors folder. A
 * snapshot is captured tile by tile and written as a palette of distinct block-data strings plus a
 * comma list of palette indexes. On load it is decoded again, and a size mismatch or parse failure
 * throws it away. A separate recovery file lists arenas whose floors were left half-changed;
 * markDirty and markClean keep it current, and recoverFloors restores those floors, so load must
 * run first.
 */
package dev.zalvifen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists arenas and keeps a palette-encoded backup of each floor. */
final class Arenas {

    private final ZalviFen plugin;
    /**
     * Keys come from key(), so lookups ignore case, while Arena.name keeps the spelling used for
     * section names and floor file names.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final File arenasFile;
    private final File floorsFolder;
    private final File recoveryFile;

    Arenas(ZalviFen plugin) {
        this.plugin = plugin;
        this.arenasFile = new File(plugin.getDataFolder(), "arenas.yml");
        this.floorsFolder = new File(plugin.getDataFolder(), "suelos");
        this.recoveryFile = new File(plugin.getDataFolder(), "recuperacion.yml");
    }

    void load() {
        // Clearing first makes a reload replace the map, so arenas no longer in the file
        // disappear.
        arenas.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(arenasFile);
        ConfigurationSection section = config.getConfigurationSection("arenas");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            Arena arena = Arena.load(key, section.getConfigurationSection(key));
            // loadBackup reads hasFloor and size(), so it must run after Arena.load has filled the
            // arena.
            arena.backup = loadBackup(arena);
            arenas.put(key(key), arena);
        }
    }

    void save() {
        // The file is rebuilt from the map on every call, so removed arenas vanish from disk. A
        // write failure is only logged, and the map stays as it was.
        YamlConfiguration config = new YamlConfiguration();
        config.options().setHeader(List.of(
                "ZalviFen arenas. Managed with the /bp commands; there is no need to edit this file."));
        for (Arena arena : arenas.values()) {
            arena.save(config.createSection("arenas." + arena.name));
        }
        try {
            config.save(arenasFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save arenas.yml", e);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    Arena get(String name) {
        return name == null ? null : arenas.get(key(name));
    }

    Collection<Arena> all() {
        return arenas.values();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Arena arena : arenas.values()) names.add(arena.name);
        return names;
    }

    /** Creates a new arena and saves it. */
    Arena create(String name) {
        Arena arena = new Arena(name);
        // A name that differs only in case from an existing arena replaces that map entry.
        arenas.put(key(name), arena);
        save();
        return arena;
    }

    void delete(Arena arena) {
        arenas.remove(key(arena.name));
        // The result of deleting the floor file is ignored.
        new File(floorsFolder, arena.name + ".yml").delete();
        save();
    }

    /** Stores the exact state of every floor tile so it can be restored after a match. */
    void captureBackup(Arena arena) {
        // Index i means the same tile here and in restoreNow, so the snapshot depends on block(i)
        // keeping a stable order.
        BlockData[] backup = new BlockData[arena.size()];
        for (int i = 0; i < backup.length; i++) {
            backup[i] = arena.block(i).getBlockData();
        }
        arena.backup = backup;
        saveBackup(arena);
    }

    /**
     * Encodes the snapshot as a palette plus indexes. For example, tiles [white wool, white wool,
     * red wool] give paleta [minecraft:white_wool, minecraft:red_wool] and bloques "0,0,1".
     */
    private void saveBackup(Arena arena) {
        List<String> palette = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < arena.backup.length; i++) {
            String data = arena.backup[i].getAsString();
            Integer value = index.get(data);
            // The first time a block-data string appears, it takes the next palette index, so
            // indexes are dense from 0 in order of first appearance.
            if (value == null) {
                value = palette.size();
                palette.add(data);
                index.put(data, value);
            }
            if (i > 0) encoded.append(',');
            encoded.append(value);
        }

        YamlConfiguration config = new YamlConfiguration();
        // tamano is written here, but loadBackup checks the token count against arena.size()
        // instead.
        config.set("tamano", arena.backup.length);
        config.set("paleta", palette);
        config.set("bloques", encoded.toString());

        floorsFolder.mkdirs();
        try {
            config.save(new File(floorsFolder, arena.name + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the floor backup of " + arena.name, e);
        }
    }

    private BlockData[] loadBackup(Arena arena) {
        File file = new File(floorsFolder, arena.name + ".yml");
        // A missing file, or an arena with no floor set, returns null without any warning.
        if (!file.exists() || !arena.hasFloor) return null;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<String> palette = config.getStringList("paleta");
        String encoded = config.getString("bloques", "");
        // An empty or absent bloques value splits into one empty token. It fails the size check
        // unless size() is 1, in which case parseInt fails and the backup is reported as
        // corrupted.
        String[] tokens = encoded.split(",");
        if (tokens.length != arena.size()) {
            plugin.getLogger().warning("The floor backup of '" + arena.name
                    + "' does not match its size; use /bp setfloor again.");
            return null;
        }
        // Any runtime failure drops the whole snapshot. This covers an invalid block-data string,
        // a non-numeric token, or an index beyond the palette.
        try {
            List<BlockData> decoded = new ArrayList<>();
            for (String data : palette) decoded.add(Bukkit.createBlockData(data));
            BlockData[] backup = new BlockData[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                backup[i] = decoded.get(Integer.parseInt(tokens[i].trim()));
            }
            return backup;
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "The floor backup of '" + arena.name + "' is corrupted.", e);
            return null;
        }
    }

    /** Restores the arena's floor from its backup immediately. */
    void restoreNow(Arena arena) {
        // Without a snapshot or a loaded world this does nothing. Passing false to setBlockData
        // skips physics, so neighbours do not react during the bulk write.
        if (arena.backup == null || arena.world() == null) return;
        for (int i = 0; i < arena.backup.length; i++) {
            arena.block(i).setBlockData(arena.backup[i], false);
        }
    }

    // --- Floors left in the half-changed state by a shutdown in the middle of a match ---

    private Set<String> dirtyFloors() {
        // The file is read fresh on every call, and an absent file gives an empty set.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(recoveryFile);
        return new LinkedHashSet<>(config.getStringList("suelos-modificados"));
    }

    private void writeDirtyFloors(Set<String> dirty) {
        YamlConfiguration config = new YamlConfiguration();
        config.options().setHeader(List.of(
                "Floors left half-changed by a game. They are restored automatically when the server starts."));
        config.set("suelos-modificados", new ArrayList<>(dirty));
        try {
            config.save(recoveryFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save recuperacion.yml", e);
        }
    }

    void markDirty(Arena arena) {
        // Read, modify, write: the file is rewritten only when the set actually changed. Names
        // keep their original case, and get() lower-cases them on lookup.
        Set<String> dirty = dirtyFloors();
        if (dirty.add(arena.name)) writeDirtyFloors(dirty);
    }

    void markClean(Arena arena) {
        Set<String> dirty = dirtyFloors();
        if (dirty.remove(arena.name)) writeDirtyFloors(dirty);
    }

    /** Restores every floor left half-changed by the previous session. */
    void recoverFloors() {
        // The set is read once, so markClean rewriting the file does not disturb the loop. Entries
        // whose arena, backup or world is missing stay listed and are tried again at the next
        // start.
        for (String name : dirtyFloors()) {
            Arena arena = get(name);
            if (arena == null || arena.backup == null || arena.world() == null) continue;
            restoreNow(arena);
            markClean(arena);
            plugin.getLogger().info("Floor of arena '" + name + "' restored after an unexpected shutdown.");
        }
    }
}
