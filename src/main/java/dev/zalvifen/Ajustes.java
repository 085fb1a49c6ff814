/*
 * Reads every game setting from config.yml into package-visible fields that the rest of the plugin
 * reads directly. load() fills them in one pass, clamping numbers to fixed ranges, checking
 * material names and falling back to built-in defaults when a value is unknown or a list would end
 * up empty. It clears each collection before refilling it, so a second call replaces the previous
 * settings. musicSeconds and reactionSeconds then turn a round number into a duration by
 * interpolating between the start values and the minimum values.
 */
package dev.zalvifen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Configuración del juego leída de config.yml: todo lo que el administrador puede ajustar.
 */
final class Ajustes {

    // ---------- Jugadores ----------
    int minPlayers;
    int maxPlayers;
    /** Cuenta atrás de la sala de espera. */
    int countdown;
    /** Cuenta atrás al llenarse la sala. */
    int countdownFull;

    // ---------- Rondas ----------
    int maxRounds;
    /** Segundos de música de la primera ronda y el mínimo al que acelera. */
    double musicStart;
    /**
     * Never above musicStart, because load clamps it with Math.min, so the interpolated duration
     * can only fall or stay flat.
     */
    double musicMin;
    /** Segundos de reacción: inicial y mínimo. */
    double reactionStart;
    double reactionMin;
    /** Rondas necesarias para llegar del valor inicial al mínimo (interpolación lineal). */
    int roundsToMin;
    /** Pausa tras quitar los bloques. */
    double fallPause;
    /** Bloques de caída. */
    int fallDepth;
    /** Segundos que dura el final de la partida. */
    int endSeconds;
    // --- Muerte súbita ---
    boolean suddenDeath;
    /**
     * Sudden-death steps are clamped to zero or more, and the floors to at least 0.5 seconds for
     * music and 0.25 seconds for reaction.
     */
    double suddenMusicStep;
    double suddenReactionStep;
    double suddenMusicMin;
    double suddenReactionMin;
    int suddenMaxExtra;
    /** Si en un empate se juega otra ronda. */
    boolean tieReplays;

    // ---------- Memoria ----------
    /** 0..100: probabilidad de que una ronda sea de memoria. */
    double memoryChance;
    /** Primera ronda que puede ser de memoria. */
    int memoryFromRound;
    /** Cuánto dura el suelo visible en una ronda de memoria. */
    double memorySeconds;
    /** Bloque neutro que tapa el suelo en las rondas de memoria. */
    BlockData memoryBlock;

    // ---------- Suelo ----------
    /** Tamaño máximo del suelo (al menos 4). */
    int maxFloorSize;
    /** Bloques colocados por tick (al menos 64). */
    int blocksPerTick;
    /**
     * After load this always holds at least two entries, falling back to red and blue wool.
     */
    final List<ColorBP> colors = new ArrayList<>();
    /**
     * Weight for each pattern that may be picked; only positive weights are stored, and load never
     * leaves it empty.
     */
    final Map<Patron, Double> patterns = new EnumMap<>(Patron.class);

    // ---------- Potenciadores ----------
    boolean powerupsEnabled;
    /** Probabilidad de potenciador, en porcentaje. */
    double powerupChance;
    Material powerupMaterial;
    /**
     * Weight for each power-up type; only positive weights are kept, and unlike patterns there is
     * no fallback, so it can end up empty.
     */
    final Map<Potenciador, Double> powerups = new EnumMap<>(Potenciador.class);
    int speedSeconds;
    int jumpSeconds;
    int blindSeconds;
    double freezeSeconds;
    int pushSeconds;
    /** Fuerza del empuje. */
    double pushStrength;
    /** Radio de repintado en bloques (1 a 5). */
    int repaintRadius;
    // ---------- Objeto de salida ----------
    boolean leaveItemEnabled;
    /** Objeto de la hotbar para abandonar la partida sin usar el chat. */
    Material leaveItemMaterial;
    /** Hueco (0-8) de la barra donde aparece. */
    int leaveItemSlot;

    // ---------- Comandos permitidos en partida ----------
    final List<String> allowedCommands = new ArrayList<>();

    // ---------- Premios ----------
    double winnerMoney;
    boolean splitWinnerMoney;
    double participationMoney;
    int minPlayersForRewards;
    final List<String> winnerCommands = new ArrayList<>();
    final List<String> participationCommands = new ArrayList<>();
    boolean announceGlobally;

    // ---------- Sonido ----------
    float musicVolume;
    /**
     * Maps each key under "sonidos" to its raw string, in the order the file lists them.
     */
    final Map<String, String> sounds = new LinkedHashMap<>();
    /**
     * After load this always holds at least one melody.
     */
    final List<Melodia> melodies = new ArrayList<>();

    /**
     * Must run before any getter is used. Fields are overwritten and collections cleared first, so
     * calling it again on a reload gives the same result as a fresh load.
     */
    void load(FileConfiguration config, Logger logger) {
        language = config.getString("language", Mensajes.DEFAULT_LANGUAGE).trim().toLowerCase(Locale.ROOT);
        // Language codes are kept only if they are 1 to 16 characters from a-z, 0-9, '_' and '-';
        // anything else falls back to the default.
        if (!language.matches("[a-z0-9_-]{1,16}")) {
            logger.warning("Invalid language '" + language + "'; using en.");
            language = Mensajes.DEFAULT_LANGUAGE;
        }
        minPlayers = Math.max(1, config.getInt("jugadores.minimo", 2));
        // The maximum is raised to the minimum when it is lower, so min 5 and max 3 loads as 5 and
        // 5.
        maxPlayers = Math.max(minPlayers, config.getInt("jugadores.maximo", 16));
        countdown = Math.max(1, config.getInt("sala-espera.cuenta-atras", 30));
        countdownFull = Math.max(1, config.getInt("sala-espera.cuenta-atras-llena", 10));

        maxRounds = Math.max(1, config.getInt("rondas.maximo", 25));
        musicStart = config.getDouble("rondas.musica-inicial", 10);
        // A minimum above the start value is cut down to the start, so start 10 and minimum 12
        // gives a constant 10 seconds.
        musicMin = Math.min(musicStart, config.getDouble("rondas.musica-minima", 3));
        reactionStart = config.getDouble("rondas.reaccion-inicial", 4);
        reactionMin = Math.min(reactionStart, config.getDouble("rondas.reaccion-minima", 1.5));
        // At least 2, so the divisor roundsToMin - 1 in interpolate is never zero.
        roundsToMin = Math.max(2, config.getInt("rondas.rondas-hasta-minimo", 20));
        fallPause = Math.max(0.5, config.getDouble("rondas.pausa-tras-quitar", 2));
        fallDepth = Math.max(1, config.getInt("rondas.bloques-de-caida", 2));
        endSeconds = Math.max(1, config.getInt("rondas.segundos-final", 6));
        suddenDeath = config.getBoolean("rondas.muerte-subita.activado", true);
        suddenMusicStep = Math.max(0, config.getDouble("rondas.muerte-subita.menos-musica", 0.3));
        suddenReactionStep = Math.max(0, config.getDouble("rondas.muerte-subita.menos-reaccion", 0.1));
        suddenMusicMin = Math.max(0.5, config.getDouble("rondas.muerte-subita.musica-minima", 1.5));
        suddenReactionMin = Math.max(0.25, config.getDouble("rondas.muerte-subita.reaccion-minima", 0.6));
        suddenMaxExtra = Math.max(1, config.getInt("rondas.muerte-subita.rondas-extra-maximas", 30));
        tieReplays = config.getBoolean("rondas.empate-otra-ronda", true);
        // Clamped to the 0..100 range used as a percentage.
        memoryChance = Math.max(0, Math.min(100, config.getDouble("rondas.memoria.probabilidad", 0)));
        memoryFromRound = Math.max(1, config.getInt("rondas.memoria.desde-ronda", 2));
        memorySeconds = Math.max(1, config.getDouble("rondas.memoria.segundos-a-la-vista", 3));
        // The field is only assigned below, after validation.
        Material memoryMaterial = Material.matchMaterial(config.getString("rondas.memoria.bloque", "GRAY_WOOL"));
        // Rejected when the name is unknown, names a non-block item, or is air.
        if (memoryMaterial == null || !memoryMaterial.isBlock() || memoryMaterial.isAir()) {
            logger.warning("rondas.memoria.bloque is not a valid block; using GRAY_WOOL.");
            memoryMaterial = Material.GRAY_WOOL;
        }
        memoryBlock = memoryMaterial.createBlockData();

        maxFloorSize = Math.max(4, config.getInt("suelo.tamano-maximo", 64));
        blocksPerTick = Math.max(64, config.getInt("suelo.bloques-por-tick", 1024));
        loadColors(config, logger);
        for (ColorBP color : colors) {
            // This only warns; the clashing colour and the memory block are both kept.
            if (color.material() == memoryBlock.getMaterial()) {
                logger.warning("rondas.memoria.bloque (" + color.material()
                        + ") is also a floor color: memory rounds would be confusing. Use another block.");
            }
        }

        patterns.clear();
        ConfigurationSection patternSection = config.getConfigurationSection("suelo.patrones");
        for (Patron patron : Patron.values()) {
            // Without a "suelo.patrones" section every pattern gets weight 1. With the section,
            // only patterns listed with a positive weight are kept. Keys are lowercase enum names,
            // such as "ajedrez".
            double weight = patternSection == null ? 1
                    : patternSection.getDouble(patron.name().toLowerCase(Locale.ROOT), 0);
            if (weight > 0) {
                patterns.put(patron, weight);
            }
        }
        // Guarantees at least one pattern by using CASILLAS when every weight was zero or missing.
        if (patterns.isEmpty()) {
            patterns.put(Patron.CASILLAS, 1.0);
        }

        powerupsEnabled = config.getBoolean("potenciadores.activado", true);
        powerupChance = config.getDouble("potenciadores.probabilidad", 40);
        Material item = Material.matchMaterial(config.getString("potenciadores.objeto", "NETHER_STAR"));
        // Falls back to NETHER_STAR when the name is unknown or is not an obtainable item.
        powerupMaterial = item != null && item.isItem() ? item : Material.NETHER_STAR;
        powerups.clear();
        ConfigurationSection powerupSection = config.getConfigurationSection("potenciadores.tipos");
        for (Potenciador potenciador : Potenciador.values()) {
            // Config keys are the lowercase names with '-' in place of '_', so BLOQUE_EXTRA is
            // read from "bloque-extra".
            String key = potenciador.name().toLowerCase(Locale.ROOT).replace('_', '-');
            double weight = powerupSection == null ? 1 : powerupSection.getDouble(key, 0);
            if (weight > 0) {
                powerups.put(potenciador, weight);
            }
        }
        speedSeconds = config.getInt("potenciadores.segundos-velocidad", 6);
        jumpSeconds = config.getInt("potenciadores.segundos-supersalto", 6);
        blindSeconds = config.getInt("potenciadores.segundos-ceguera", 3);
        freezeSeconds = Math.max(0.5, config.getDouble("potenciadores.segundos-congelar", 2));
        pushSeconds = Math.max(1, config.getInt("potenciadores.segundos-empuje", 10));
        pushStrength = Math.max(0.2, config.getDouble("potenciadores.fuerza-empuje", 1.3));
        // Clamped to 1..5 blocks.
        repaintRadius = Math.max(1, Math.min(5, config.getInt("potenciadores.radio-repintar", 1)));

        leaveItemEnabled = config.getBoolean("objeto-salir.activado", true);
        Material leaveItem = Material.matchMaterial(config.getString("objeto-salir.objeto", "BARRIER"));
        leaveItemMaterial = leaveItem != null && leaveItem.isItem() && !leaveItem.isAir()
                ? leaveItem : Material.BARRIER;
        // Clamped to hotbar slots 0..8.
        leaveItemSlot = Math.max(0, Math.min(8, config.getInt("objeto-salir.hueco", 8)));

        allowedCommands.clear();
        for (String command : config.getStringList("comandos-permitidos")) {
            // Stored lowercase with one leading slash removed, so "/Spawn" becomes "spawn".
            allowedCommands.add(command.toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
        }

        winnerMoney = config.getDouble("recompensas.dinero-ganador", 50);
        splitWinnerMoney = config.getBoolean("recompensas.repartir-entre-ganadores", true);
        participationMoney = config.getDouble("recompensas.dinero-participar", 5);
        minPlayersForRewards = config.getInt("recompensas.jugadores-minimos", 2);
        winnerCommands.clear();
        winnerCommands.addAll(config.getStringList("recompensas.comandos-ganador"));
        participationCommands.clear();
        participationCommands.addAll(config.getStringList("recompensas.comandos-participar"));
        announceGlobally = config.getBoolean("recompensas.anunciar-a-todo-el-servidor", true);

        musicVolume = (float) config.getDouble("musica.volumen", 1.0);
        sounds.clear();
        ConfigurationSection soundSection = config.getConfigurationSection("sonidos");
        if (soundSection != null) {
            for (String key : soundSection.getKeys(false)) {
                sounds.put(key, soundSection.getString(key));
            }
        }
        melodies.clear();
        ConfigurationSection melodySection = config.getConfigurationSection("musica.melodias");
        if (melodySection != null) {
            for (String name : melodySection.getKeys(false)) {
                // Entries under "musica.melodias" that are not sections are skipped without a
                // warning.
                ConfigurationSection melody = melodySection.getConfigurationSection(name);
                if (melody == null) {
                    continue;
                }
                // Missing keys default to the harp note block sound, 3 ticks per note and an empty
                // note string, which then counts as an empty melody.
                Melodia parsed = Melodia.parse(name,
                        melody.getString("sonido", "block.note_block.harp"),
                        melody.getInt("ticks-por-nota", 3),
                        melody.getString("notas", ""));
                if (parsed.isEmpty()) {
                    logger.warning("Melody '" + name + "' has no valid notes; ignored.");
                } else {
                    melodies.add(parsed);
                }
            }
        }
        if (melodies.isEmpty()) {
            // Built-in fallback used when no configured melody had valid notes.
            melodies.add(Melodia.parse("basica", "block.note_block.harp", 3, "6 10 13 18 13 10"));
        }
    }

    /**
     * Rebuilds the floor colours from "suelo.colores". When an entry has no "material" key, the
     * block name is built from the id and "suelo.tipo-bloque": for example id "red" with type
     * "WOOL" gives "RED_WOOL". A plain value instead of a section keeps the id as its name and
     * uses white.
     */
    private void loadColors(FileConfiguration config, Logger logger) {
        colors.clear();
        String type = config.getString("suelo.tipo-bloque", "WOOL").toUpperCase(Locale.ROOT);
        ConfigurationSection colorSection = config.getConfigurationSection("suelo.colores");
        if (colorSection != null) {
            for (String id : colorSection.getKeys(false)) {
                ConfigurationSection section = colorSection.getConfigurationSection(id);
                String name = section == null ? id : section.getString("nombre", id);
                String hex = section == null ? "#FFFFFF" : section.getString("color", "#FFFFFF");
                String materialName = section == null || !section.contains("material")
                        ? id.toUpperCase(Locale.ROOT) + "_" + type
                        : section.getString("material");
                Material material = Material.matchMaterial(materialName);
                // A leading '#' is added when missing. If the hex cannot be parsed, fromHexString
                // gives null and white is used below.
                TextColor color = TextColor.fromHexString(hex.startsWith("#") ? hex : "#" + hex);
                // Unknown names and non-block materials drop just this colour; the other colours
                // still load.
                if (material == null || !material.isBlock()) {
                    logger.warning("Color '" + id + "': block '" + materialName + "' does not exist; ignored.");
                    continue;
                }
                colors.add(new ColorBP(id, material, material.createBlockData(), name,
                        color == null ? TextColor.color(0xFFFFFF) : color));
            }
        }
        // With fewer than two valid colours the whole list is replaced, so a single valid colour
        // is discarded as well.
        if (colors.size() < 2) {
            logger.warning("suelo.colores needs at least 2 colors; using red and blue.");
            colors.clear();
            colors.add(new ColorBP("RED", Material.RED_WOOL, Material.RED_WOOL.createBlockData(),
                    "ROJO", TextColor.color(0xE53935)));
            colors.add(new ColorBP("BLUE", Material.BLUE_WOOL, Material.BLUE_WOOL.createBlockData(),
                    "AZUL", TextColor.color(0x1E40AF)));
        }
    }

    /** Idioma de los mensajes. */
    String language;

    /** Duración de la música en la ronda indicada (1 = la primera). */
    double musicSeconds(int round) {
        // Round 1 gives musicStart, and round roundsToMin or later gives musicMin.
        return interpolate(musicStart, musicMin, round);
    }

    /**
     * Same curve as musicSeconds, going from reactionStart down to reactionMin.
     */
    double reactionSeconds(int round) {
        return interpolate(reactionStart, reactionMin, round);
    }

    private double interpolate(double first, double last, int round) {
        // Worked example with start 10, minimum 3 and roundsToMin 20: round 1 gives progress 0 and
        // 10 s; round 11 gives 10/19 ≈ 0.526 and about 6.32 s; round 20 and later clamp to 1 and
        // give 3 s.
        double progress = Math.min(1.0, Math.max(0.0, (round - 1) / (double) (roundsToMin - 1)));
        return first - (first - last) * progress;
    }

    /**
     * Returns null for a key that was not listed under "sonidos".
     */
    String sound(String key) {
        return sounds.get(key);
    }

    /**
     * Lowercase names are the keys read under "suelo.patrones".
     */
    enum Patron {
        CASILLAS, FRANJAS, ANILLOS, AJEDREZ, DIAGONALES
    }

    /**
     * Keys under "potenciadores.tipos" are these names in lowercase with '-' in place of '_'.
     */
    enum Potenciador {
        VELOCIDAD, SUPERSALTO, ADELANTO, CEGUERA, BLOQUE_EXTRA,
        CONGELAR, TELETRANSPORTE, EMPUJE, REPINTAR
    }
}
