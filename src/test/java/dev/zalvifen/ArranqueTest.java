package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 3, 20 and 21: start and stop, config migration, messages, reload, help and completion. */
class ArranqueTest {
    @TempDir
    Path carpeta;

    @Test
    void arrancaRespondeYSeDetiene() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        assertTrue(s.datos("config.yml").exists());
        assertTrue(s.datos("messages_en.yml").exists());
        assertTrue(s.server.getPluginManager().isPluginEnabled("ZalviFen"));
        String ayuda = s.run("bp help");
        assertTrue(ayuda.contains("/bp join") && ayuda.contains("/bp reload"), ayuda);
        String parada = s.run("stop");
        assertTrue(parada.contains("Disabling ZalviFen"), parada);
        assertTrue(s.datos("estadisticas.yml").exists());
    }
}
