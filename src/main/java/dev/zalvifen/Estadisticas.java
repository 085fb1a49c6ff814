/*
 * Keeps per-player counters for games played, wins and best round in a map keyed by UUID, and
 * mirrors it to estadisticas.yml under "jugadores.<uuid>". load replaces the map from disk and
 * record changes only the map. save rewrites the whole file from the map, so recorded games reach
 * disk only when save is called. Lookups go by UUID or by the last recorded name.
 */
package dev.zalvifen;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Partidas jugadas, victorias y mejor ronda de cada jugador, en {@code estadisticas.yml}.
 */
final class Estadisticas {

    /** Una fila de {@code /bp stats}. */
    static final class Fila {
        /**
         * The last name recorded for this UUID, used for display and for name lookups.
         */
        String name;
        int played;
        int wins;
        /**
         * The highest round seen across all recorded games, not the latest one.
         */
        int bestRound;
    }

    private final File file;
    private final Logger logger;
    /**
     * The only live copy of the statistics; the file is just its snapshot.
     */
    private final Map<UUID, Fila> rows = new HashMap<>();

    Estadisticas(File dataFolder, Logger logger) {
        file = new File(dataFolder, "estadisticas.yml");
        this.logger = logger;
    }

    void load() {
        // Cleared first, so rows no longer in the file disappear on reload. A missing file or
        // section leaves the map empty.
        rows.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection playersSection = yaml.getConfigurationSection("jugadores");
        if (playersSection == null) {
            return;
        }
        for (String key : playersSection.getKeys(false)) {
            try {
                Fila fila = new Fila();
                // Missing values default to "?" and 0.
                fila.name = playersSection.getString(key + ".nombre", "?");
                fila.played = playersSection.getInt(key + ".jugadas");
                fila.wins = playersSection.getInt(key + ".victorias");
                fila.bestRound = playersSection.getInt(key + ".mejor-ronda");
                // UUID.fromString throws IllegalArgumentException for a malformed key. Because put
                // comes last, such a key adds no row at all.
                rows.put(UUID.fromString(key), fila);
            } catch (IllegalArgumentException ignored) {
                // Clave que no es un UUID válido: se ignora
            }
        }
    }

    void save() {
        // Built fresh, so anything in the old file that the map does not hold is dropped on save.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("ZalviFen statistics per player."));
        rows.forEach((uuid, fila) -> {
            String key = "jugadores." + uuid;
            yaml.set(key + ".nombre", fila.name);
            yaml.set(key + ".jugadas", fila.played);
            yaml.set(key + ".victorias", fila.wins);
            yaml.set(key + ".mejor-ronda", fila.bestRound);
        });
        try {
            yaml.save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save estadisticas.yml", e);
        }
    }

    /** Cuenta una partida. {@code won} si el jugador la ganó. */
    void record(UUID uuid, String name, boolean won, int round) {
        // A first game creates a zeroed row, and the name is overwritten each time to track
        // renames.
        Fila fila = rows.computeIfAbsent(uuid, id -> new Fila());
        fila.name = name;
        fila.played++;
        if (won) {
            fila.wins++;
        }
        // Keeps the maximum: with bestRound 7, a game ending in round 5 leaves it at 7.
        fila.bestRound = Math.max(fila.bestRound, round);
    }

    Fila get(UUID uuid) {
        return rows.get(uuid);
    }

    /** Búsqueda por nombre, sin distinguir mayúsculas. */
    Fila findByName(String name) {
        // If two rows share a name, the first one found in HashMap order is returned.
        for (Fila fila : rows.values()) {
            if (fila.name != null && fila.name.equalsIgnoreCase(name)) {
                return fila;
            }
        }
        return null;
    }
}
