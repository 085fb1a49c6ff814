package dev.zalvifen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin messages, with colours, read from {@code messages_<idioma>.yml}. */
final class Mensajes {
    static final String DEFAULT_LANGUAGE = "en";

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private final JavaPlugin plugin;
    private YamlConfiguration mensajes = new YamlConfiguration();
    private YamlConfiguration predeterminados = new YamlConfiguration();

    Mensajes(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void load(String idioma) {
        String recurso = "messages_" + idioma + ".yml";
        // An unknown language uses the bundled default file, but the external file keeps the
        // requested language's name.
        if (plugin.getResource(recurso) == null) {
            recurso = "messages_" + DEFAULT_LANGUAGE + ".yml";
        }
        File fichero = new File(plugin.getDataFolder(), "messages_" + idioma + ".yml");
        // The file is only copied when absent, so edits to it survive a reload.
        if (!fichero.exists()) {
            try (InputStream origen = plugin.getResource(recurso)) {
                Files.createDirectories(fichero.toPath().getParent());
                Files.copy(origen, fichero.toPath());
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Could not create " + fichero.getName(), ex);
            }
        }
        // The external file takes priority and the bundled one backs up any key missing in it.
        mensajes = YamlConfiguration.loadConfiguration(fichero);
        // The defaults are read from the same bundled file that seeded the external one.
        InputStream jar = plugin.getResource(recurso);
        if (jar != null) {
            predeterminados = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jar, StandardCharsets.UTF_8));
        }
    }

    String raw(String clave, Map<String, String> datos) {
        // Lookup goes external file, then bundled file, then the key itself, so a missing message
        // shows its key.
        String texto = mensajes.getString(clave, predeterminados.getString(clave, clave));
        for (Map.Entry<String, String> dato : datos.entrySet()) {
            // Placeholders such as {name} are replaced as literal text, in the map's order.
            texto = texto.replace("{" + dato.getKey() + "}", dato.getValue());
        }
        return texto;
    }

    Component get(String clave, Map<String, String> datos) {
        return colorize(raw(clave, datos));
    }

    Component get(String clave) {
        return get(clave, Map.of());
    }

    /** Multi-line message: one component per line, with the placeholders replaced. */
    List<Component> list(String clave, Map<String, String> datos) {
        // If the external file has the key, its whole list is used, with no per-line merging with
        // the bundled one.
        List<String> lineas = mensajes.contains(clave)
                ? mensajes.getStringList(clave) : predeterminados.getStringList(clave);
        List<Component> resultado = new ArrayList<>();
        for (String linea : lineas) {
            for (Map.Entry<String, String> dato : datos.entrySet()) {
                linea = linea.replace("{" + dato.getKey() + "}", dato.getValue());
            }
            resultado.add(colorize(linea));
        }
        return resultado;
    }

    /**
     * Lines of the {@code /bp} command list.
     *
     * <p>Each line of the bundled file naming a {@code /bp} command that the external file
     * does not mention is added after the external lines, so commands missing from an older
     * file still show up without touching what was customised.</p>
     */
    List<Component> helpList(String clave) {
        if (!mensajes.contains(clave)) {
            return list(clave, Map.of());
        }
        List<String> lineas = new ArrayList<>(mensajes.getStringList(clave));
        // Lowercased once so that checking whether a command is mentioned ignores case.
        String texto = String.join("\n", lineas).toLowerCase(Locale.ROOT);
        Pattern sub = Pattern.compile("/bp ([a-z0-9]+)");
        for (String linea : predeterminados.getStringList(clave)) {
            Matcher m = sub.matcher(linea.toLowerCase(Locale.ROOT));
            // For example, a bundled line with "/bp join" is appended when the external text never
            // contains "/bp join". Placeholders are not replaced in these lines.
            if (m.find() && !texto.contains("/bp " + m.group(1))) {
                lineas.add(linea);
            }
        }
        List<Component> resultado = new ArrayList<>();
        for (String linea : lineas) {
            resultado.add(colorize(linea));
        }
        return resultado;
    }

    void send(CommandSender destino, String clave, Map<String, String> datos) {
        // The prefix and message are colourised as one string, so colour codes in the prefix carry
        // into the message unless it sets its own.
        destino.sendMessage(colorize(raw("prefijo", Map.of()) + raw(clave, datos)));
    }

    void send(CommandSender destino, String clave) {
        send(destino, clave, Map.of());
    }

    /**
     * Translates the {@code &} and hex colour codes and turns italics off unless the text
     * sets them.
     */
    static Component colorize(String texto) {
        // decorationIfAbsent leaves italics the text turns on explicitly.
        return LEGACY.deserialize(texto).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
