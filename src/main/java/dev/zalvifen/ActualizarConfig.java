package dev.zalvifen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Añade al config.yml del servidor las opciones nuevas que traen las mejoras del plugin, SIN tocar
 * nada de lo que el administrador ya tiene ajustado.
 *
 * <p>Cómo funciona: el config.yml lleva arriba "config-version". Al arrancar se compara la versión
 * del archivo del servidor con la que toca ahora. Si la del servidor es menor, se abre el config.yml
 * que viene DENTRO del jar (el "moderno") y se copia al servidor únicamente cada opción que el
 * servidor no tenga todavía. Las opciones que ya existen NO se tocan, así los valores del
 * administrador se conservan siempre.
 *
 * <p>Las versiones tienen escalones (no solo "la última"): así, un servidor que lleva varios updates
 * sin actualizar recibe TODAS las opciones nuevas, no solo las de la versión más reciente. Si una
 * opción aparece en varias versiones, solo se copia la primera vez, sin dañar nada.
 *
 * <p>Si el archivo del servidor no tiene "config-version" (el de antes de esta función), se asume
 * la versión 1, así que se actualiza igual sin que nadie tenga que hacer nada a mano.
 */
final class ActualizarConfig {

    /** Versión actual del config.yml. Súbela y añade su entrada de keys al actualizar. */
    static final int VERSION = 3;

    /** Opciones añadidas al pasar de la versión 1 a la 2. */
    private static final List<String> ADDED_IN_2 = List.of(
            "rondas.memoria",
            "potenciadores.tipos.congelar", "potenciadores.tipos.teletransporte",
            "potenciadores.tipos.empuje", "potenciadores.tipos.repintar",
            "potenciadores.segundos-congelar", "potenciadores.segundos-empuje",
            "potenciadores.fuerza-empuje", "potenciadores.radio-repintar",
            "sonidos.memoria-empieza", "sonidos.memoria-oculta", "sonidos.congelar",
            "sonidos.teletransporte", "sonidos.empuje", "sonidos.repintar",
            "musica.melodias.fur-elise", "musica.melodias.can-can",
            "musica.melodias.mountain-king", "musica.melodias.cucaracha");

    /** Opciones añadidas al pasar de la versión 2 a la 3. */
    private static final List<String> ADDED_IN_3 = List.of(
            "rondas.empate-otra-ronda",
            "rondas.muerte-subita",
            "sonidos.muerte-subita");

    /**
     * Static helper only; it is never instantiated.
     */
    private ActualizarConfig() {
    }

    /**
     * Actualiza el config.yml del servidor si le falta alguna versión. Si hay cualquier fallo, NO
     * hace nada y el plugin sigue usando el config.yml actual sin problemas.
     *
     * @return true si se actualizó y guardó el archivo.
     */
    static boolean update(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            return false; // Bukkit todavía no lo ha copiado: saldrá completo sin necesidad de migrar.
        }
        // A file that cannot be read (a YAML syntax error, say) is left as it is: saving it would
        // keep only the migrated options and lose the administrator's.
        YamlConfiguration currentYaml = new YamlConfiguration();
        try {
            currentYaml.load(file);
        } catch (IOException | InvalidConfigurationException error) {
            return false;
        }
        // A file without "config-version" counts as version 1, so it gets every step of the
        // migration.
        int current = currentYaml.getInt("config-version", 1);
        if (current >= VERSION) {
            return false;
        }
        YamlConfiguration modernYaml;
        // The copy of config.yml inside the jar is the source for any option that is missing. If
        // it cannot be read, nothing is migrated and the server file stays untouched.
        try (InputStream raw = plugin.getResource("config.yml")) {
            if (raw == null) {
                return false;
            }
            modernYaml = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(raw, StandardCharsets.UTF_8));
        } catch (IOException error) {
            return false;
        }

        // Opciones que tenía que llevar según las versiones que le faltan; en cualquier caso solo se
        // copia si no existe, así que nunca se pisa nada del administrador.
        int added = 0;
        List<String> toAdd = new ArrayList<>();
        // Options from version 2 are only queued when the file is older than 2.
        if (current < 2) {
            toAdd.addAll(ADDED_IN_2);
        }
        // Always queued, because the early return leaves current below 3 here. A version 4 would
        // need its own "current < 3" guard, like the one above.
        toAdd.addAll(ADDED_IN_3);
        for (String path : toAdd) {
            // A path is only written when the server lacks it and the jar has it, so values the
            // administrator already has are never overwritten.
            if (!currentYaml.contains(path) && modernYaml.contains(path)) {
                added += copy(modernYaml, currentYaml, path);
            }
        }
        // The version is raised even when nothing was copied, so the migration does not run again
        // on the next start.
        currentYaml.set("config-version", VERSION);
        // Brings along the comment that sits above "config-version" in the jar's file.
        currentYaml.setComments("config-version", modernYaml.getComments("config-version"));
        try {
            currentYaml.save(file);
        } catch (IOException error) {
            plugin.getLogger().log(Level.WARNING, "Could not update config.yml", error);
            return false;
        }
        plugin.getLogger().info("config.yml updated to version " + VERSION
                + ": " + added + " new setting(s) added.");
        return true;
    }

    /** Copia una opción (con sus comentarios) del config.yml moderno al del servidor. */
    private static int copy(YamlConfiguration modern, YamlConfiguration current, String path) {
        // Sections are copied key by key, so the count returned is the number of leaf values. An
        // empty section is still created but counts 0.
        if (modern.isConfigurationSection(path)) {
            ConfigurationSection section = modern.getConfigurationSection(path);
            // The section is created first so its comments have a node to attach to, even if it
            // has no children.
            current.createSection(path);
            current.setComments(path, modern.getComments(path));
            current.setInlineComments(path, modern.getInlineComments(path));
            int copied = 0;
            for (String key : section.getKeys(false)) {
                copied += copy(modern, current, path + "." + key);
            }
            return copied;
        }
        current.set(path, modern.get(path));
        current.setComments(path, modern.getComments(path));
        current.setInlineComments(path, modern.getInlineComments(path));
        return 1;
    }
}
