/*
 * Holds one arena's floor rectangle, named locations, per-arena overrides and join-sign list, and
 * stores or reads them in a config section. The floor is a single layer at height y, and its cells
 * are numbered row by row along X with Z running inside each row. indexAt and block convert
 * between coordinates and that index, and the backup array uses the same order. Overrides use 0 or
 * -1 to mean "use the global Ajustes value", and missing() reports what still has to be set before
 * the arena can be played.
 */
package dev.zalvifen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;

/** Arena completa: zona, suelo, salas y carteles. */
final class Arena {

    final String name;
    boolean enabled;
    String worldName;

    /** Límites del suelo (inclusive). */
    int minX;
    int minZ;
    int maxX;
    int maxZ;
    int y;
    /**
     * False until a floor area is loaded or set; the bounds and y are meaningful only when this is
     * true.
     */
    boolean hasFloor;

    /** Sala de espera. */
    Location lobby;
    /** Punto de inicio de la partida. */
    Location spawn;
    /** Zona de espectadores. */
    Location spectator;
    /** Punto de salida. */
    Location exit;

    /** Límites propios; 0 = usar los globales. */
    int minPlayers;
    /**
     * Both limits use 0 or less to mean "use the global setting".
     */
    int maxPlayers;
    /** Probabilidad de ronda de memoria (0..100); -1 = usar la global. */
    double memoryChance = -1;

    /** Ubicaciones de los carteles de unión. */
    final List<String> signs = new ArrayList<>();

    /** Copia de seguridad del suelo. */
    BlockData[] backup;

    Arena(String name) {
        this.name = name;
    }

    /**
     * Bounds are inclusive, so minX 0 and maxX 3 give a width of 4.
     */
    int width() {
        return maxX - minX + 1;
    }

    int depth() {
        return maxZ - minZ + 1;
    }

    int size() {
        return width() * depth();
    }

    World world() {
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    /**
     * Inverse of indexAt. With depth 5, index 7 gives x = minX + 1 and z = minZ + 2. The world
     * must be loaded, since world() returns null otherwise.
     */
    Block block(int index) {
        return world().getBlockAt(minX + index / depth(), y, minZ + index % depth());
    }

    /** Índice del suelo en una posición XZ, o -1 si está fuera. */
    int indexAt(int x, int z) {
        // Worked example with minX = minZ = 0 and depth 5: the point (1, 2) maps to 1 * 5 + 2 = 7.
        if (x < minX || x > maxX || z < minZ || z > maxZ) {
            return -1;
        }
        return (x - minX) * depth() + (z - minZ);
    }

    /**
     * Matches only the floor layer itself, in the same world by name and inside the XZ bounds.
     */
    boolean isFloorBlock(Block block) {
        return hasFloor && block.getY() == y
                && block.getWorld().getName().equals(worldName)
                && indexAt(block.getX(), block.getZ()) >= 0;
    }

    /** Si falta algo para poder jugarse, qué. */
    String missing(Mensajes m) {
        // Returns null when nothing is missing; otherwise returns the localised descriptions of
        // the gaps joined with ", ".
        List<String> gaps = new ArrayList<>();
        if (!hasFloor || backup == null) {
            gaps.add(m.raw("falta.suelo", Map.of()));
        }
        if (lobby == null) {
            gaps.add(m.raw("falta.sala-espera", Map.of()));
        }
        if (spawn == null) {
            gaps.add(m.raw("falta.inicio", Map.of()));
        }
        if (spectator == null) {
            gaps.add(m.raw("falta.espectadores", Map.of()));
        }
        // The world is checked only when a floor exists, since worldName is what the floor is tied
        // to.
        if (hasFloor && world() == null) {
            gaps.add(m.raw("falta.mundo", Map.of("mundo", worldName)));
        }
        return gaps.isEmpty() ? null : String.join(", ", gaps);
    }

    int minPlayers(Ajustes ajustes) {
        return minPlayers > 0 ? minPlayers : ajustes.minPlayers;
    }

    int maxPlayers(Ajustes ajustes) {
        return maxPlayers > 0 ? maxPlayers : ajustes.maxPlayers;
    }

    double memoryChance(Ajustes ajustes) {
        return memoryChance >= 0 ? memoryChance : ajustes.memoryChance;
    }

    void save(ConfigurationSection section) {
        section.set("activada", enabled);
        section.set("mundo", worldName);
        if (hasFloor) {
            section.set("suelo.x1", minX);
            section.set("suelo.z1", minZ);
            section.set("suelo.x2", maxX);
            section.set("suelo.z2", maxZ);
            section.set("suelo.y", y);
        }
        section.set("sala-espera", lobby);
        section.set("inicio", spawn);
        section.set("espectadores", spectator);
        section.set("salida", exit);
        // Overrides are written only when set, so load reads the 0 and -1 defaults back for unset
        // ones.
        if (minPlayers > 0) {
            section.set("min-jugadores", minPlayers);
        }
        if (maxPlayers > 0) {
            section.set("max-jugadores", maxPlayers);
        }
        if (memoryChance >= 0) {
            section.set("memoria", memoryChance);
        }
        section.set("carteles", signs);
    }

    /**
     * The floor is read only when "suelo" is a section; x1 and z1 become the minimum and x2 and z2
     * the maximum as stored. Any stored memory chance is clamped to 0..100, and it stays -1 when
     * the key is absent.
     */
    static Arena load(String name, ConfigurationSection section) {
        Arena arena = new Arena(name);
        arena.enabled = section.getBoolean("activada", false);
        arena.worldName = section.getString("mundo");
        if (section.isConfigurationSection("suelo")) {
            arena.hasFloor = true;
            arena.minX = section.getInt("suelo.x1");
            arena.minZ = section.getInt("suelo.z1");
            arena.maxX = section.getInt("suelo.x2");
            arena.maxZ = section.getInt("suelo.z2");
            arena.y = section.getInt("suelo.y");
        }
        arena.lobby = location(section, "sala-espera");
        arena.spawn = location(section, "inicio");
        arena.spectator = location(section, "espectadores");
        arena.exit = location(section, "salida");
        arena.minPlayers = section.getInt("min-jugadores", 0);
        arena.maxPlayers = section.getInt("max-jugadores", 0);
        arena.memoryChance = section.contains("memoria")
                ? Math.max(0, Math.min(100, section.getDouble("memoria"))) : -1;
        arena.signs.addAll(section.getStringList("carteles"));
        return arena;
    }

    private static Location location(ConfigurationSection section, String key) {
        try {
            // A stored location that throws IllegalArgumentException while being read becomes
            // null, which missing() then reports as unset.
            return section.getLocation(key);
        } catch (IllegalArgumentException error) {
            return null;
        }
    }
}
