/*
 * Checks plugin start-up and shutdown, migration of an older config.yml, message files that fall
 * back to the bundled ones, reload, and help and tab completion filtered by permission. Where the
 * plugin reads a file at start or on reload, the test first writes that file with escribir and
 * then starts a server or runs bp reload, so the new text is picked up. Building a second
 * ServidorDePrueba on the same folder serves as a server restart.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 3, 20 and 21: start and stop, config migration, messages, reload, help and completion. */
class ArranqueTest {
    @TempDir
    Path carpeta;

    /**
     * Makes the missing parent folders first, because the config test writes
     * plugins/ZalviFen/config.yml before any server has created that folder; any existing file is
     * overwritten as UTF-8.
     */
    private void escribir(File fichero, String texto) throws IOException {
        Files.createDirectories(fichero.toPath().getParent());
        Files.writeString(fichero.toPath(), texto, StandardCharsets.UTF_8);
    }

    @Test
    void arrancaYAlPararRestauraElSueloEnElActo() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        // Start-up alone writes config.yml and messages_en.yml into the data folder.
        assertTrue(s.datos("config.yml").exists() && s.datos("messages_en.yml").exists());
        s.arenaLista();
        // wait 3 lets ticks run, so the game is under way and the floor has changed before the
        // stop.
        String partida = s.run("connect p1", "connect p2", "cmd p1 /bp join a1", "cmd p2 /bp join a1",
                "cmd admin1 /bp start a1", "wait 3");
        assertTrue(partida.contains("The game starts with 2 players"), partida);
        String parada = s.run("stop");
        assertTrue(parada.contains("Disabling ZalviFen"), parada);
        // The floor is the one set up again, and the players are back at the exit.
        assertEquals(Material.GLASS, s.server.block(0, 10, 0).getType());
        assertEquals(Material.STONE, s.server.block(9, 10, 9).getType());
        assertEquals(40, s.player("p1").getLocation().getBlockX());
        assertTrue(s.datos("estadisticas.yml").exists());
    }

    @Test
    void configAntiguaGanaLasOpcionesNuevasSinPerderLasDelAdministrador() throws IOException {
        File config = new File(carpeta.toFile(), "plugins/ZalviFen/config.yml");
        // The file has no config-version and a hand comment on maximo; migration must add the
        // version and the new sections while keeping the value 8 and its comment.
        escribir(config, "language: en\njugadores:\n  maximo: 8 # pocos\n");
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        String texto = Files.readString(config.toPath());
        assertTrue(texto.contains("config-version: 3"), texto);
        assertTrue(texto.contains("maximo: 8 # pocos"), texto);
        assertTrue(texto.contains("# Memory rounds") && texto.contains("probabilidad: 0"), texto);
        assertTrue(texto.contains("empate-otra-ronda: true") && texto.contains("cucaracha:"), texto);
        // The migrated 8 is the value the plugin actually uses.
        assertEquals(8, s.plugin.ajustes().maxPlayers);
        s.run("stop");

        // A version 2 file only gets what version 3 added.
        escribir(config, "config-version: 2\nrondas:\n  maximo: 5\n");
        new ServidorDePrueba(carpeta.toFile());
        YamlConfiguration migrada = YamlConfiguration.loadConfiguration(config);
        assertEquals(3, migrada.getInt("config-version"));
        assertEquals(5, migrada.getInt("rondas.maximo"));
        assertTrue(migrada.contains("rondas.muerte-subita.activado"));
        assertFalse(migrada.contains("rondas.memoria"));

        // A file with a YAML syntax error is left as the administrator wrote it.
        String roto = "config-version: 2\njugadores:\n  maximo: 8\nrondas: [\n";
        escribir(config, roto);
        new ServidorDePrueba(carpeta.toFile());
        assertEquals(roto, Files.readString(config.toPath()));
    }

    @Test
    void elFicheroEditadoGanaYElDelJarCompletaLoQueFalta() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        // Only three keys are written: these must show as edited after reload, while every other
        // message, such as the empty-list reply, still comes from the bundled file.
        escribir(s.datos("messages_en.yml"), "recargado: 'Listo.'\n"
                + "ayuda-jugador:\n  - '/bp join <arena> - entrar'\n"
                + "ayuda-admin:\n  - '/bp pos1 - esquina'\n");
        String recarga = s.run("bp reload");
        assertTrue(recarga.contains("Listo."), recarga);
        assertTrue(s.run("bp list").contains("There are no arenas yet."));
        String ayuda = s.run("bp help");
        // The edited join line replaces the bundled one, whose text says join a game, while
        // commands the file leaves out, such as leave, reload and pos2, still come from the
        // bundled help.
        assertTrue(ayuda.contains("/bp join <arena> - entrar") && !ayuda.contains("join a game"), ayuda);
        assertTrue(ayuda.contains("/bp leave") && ayuda.contains("/bp reload"), ayuda);
        assertTrue(ayuda.contains("/bp pos1 - esquina") && ayuda.contains("/bp pos2"), ayuda);

        // An unknown language gets its own file, copied from the bundled English one.
        escribir(s.datos("config.yml"), "language: xx\n");
        assertTrue(s.run("bp reload").contains("Configuration, messages and arenas reloaded."));
        assertTrue(s.datos("messages_xx.yml").exists());
    }

    @Test
    void recargarNoTocaLasArenasConUnaPartidaEnMarcha() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        s.run("connect p1", "cmd p1 /bp join a1");
        // arenas.yml is emptied on disk while p1 waits in a1; reload must keep a1 in memory and
        // say the arenas were not reloaded.
        escribir(s.datos("arenas.yml"), "arenas: {}\n");
        String ocupado = s.run("cmd admin1 /bp reload");
        assertTrue(ocupado.contains("arenas were not"), ocupado);
        assertTrue(s.run("bp list").contains("a1"));

        s.run("cmd p1 /bp leave");
        // With a1 empty again, the same emptied file is reloaded and a1 is gone.
        escribir(s.datos("arenas.yml"), "arenas: {}\n");
        assertTrue(s.run("cmd admin1 /bp reload").contains("arenas reloaded"));
        assertNull(s.plugin.arenas().get("a1"));
    }

    @Test
    void ayudaYTabulacionSegunLosPermisos() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        s.run("connect p1", "connect mod1", "perm mod1 zalvifen.moderar true");
        String jugador = s.run("cmd p1 /bp help");
        assertTrue(jugador.contains("/bp join") && !jugador.contains("/bp create"), jugador);
        assertTrue(s.run("cmd admin1 /bp help").contains("/bp create"));
        // /bp s offers the subcommands that start with s, in a fixed order, filtered by
        // permission: admin1 sees the setup commands, mod1 only stats, start and stop, and p1 only
        // stats.
        assertEquals("completions: stats, setfloor, setlobby, setspawn, setspectator, setexit, setmemory, start,"
                + " stop\n", s.run("tab admin1 /bp s"));
        assertEquals("completions: stats, start, stop\n", s.run("tab mod1 /bp s"));
        assertEquals("completions: stats\n", s.run("tab p1 /bp s"));
        // After join, arena names are offered; after stats m, online player names starting with m.
        assertEquals("completions: a1\n", s.run("tab p1 /bp join "));
        assertEquals("completions: mod1\n", s.run("tab p1 /bp stats m"));
        // Among the numbers offered for setmemory, 25 is the only one starting with 2.
        assertEquals("completions: 25\n", s.run("tab admin1 /bp setmemory a1 2"));
        assertTrue(s.run("cmd p1 /bp create x").contains("You do not have permission"));
    }
}
