/*
 * Drives a test server through scripted command lines to check arena administration: creating
 * arenas, marking corners, saving floors from corners or a WorldEdit selection, setting points,
 * the memory-round chance, enabling, disabling, deleting and listing. Each test builds a fresh
 * ServidorDePrueba over the JUnit temporary folder, feeds it script lines through run and checks
 * two things: the printed output, and what was written to the data files, mainly arenas.yml read
 * back through the arenas helper. Tests that need a ready arena start from arenaLista, and its
 * output is expected to include the lobby, exit and enable replies.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 to 11: create, corners, floor, points, memory, enable and disable, delete, list. */
class ArenaTest {
    /**
     * JUnit gives each test its own empty folder, and the server keeps its data files under it, so
     * nothing carries over between tests unless a test builds a second server on the same folder.
     */
    @TempDir
    Path carpeta;

    /**
     * Reloads arenas.yml from disk on every call instead of keeping a copy, so each assertion sees
     * what the plugin has saved up to that point.
     */
    private static YamlConfiguration arenas(ServidorDePrueba s) {
        return YamlConfiguration.loadConfiguration(s.datos("arenas.yml"));
    }

    @Test
    void creaArenaYRechazaNombreMaloYRepetido() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        // A1 differs from a1 only in case, yet the expected reply says it already exists, so names
        // clash regardless of case; mal.nombre breaks the name rule, which leaves a1 as the only
        // arena section.
        String out = s.run("connect admin1", "op admin1", "cmd admin1 /bp create a1",
                "cmd admin1 /bp create mal.nombre", "cmd admin1 /bp create A1");
        assertTrue(out.contains("Arena a1 created"), out);
        assertTrue(out.contains("Arena names use 1 to 32"), out);
        assertTrue(out.contains("The arena A1 already exists"), out);
        // getKeys(false) lists only the direct children of arenas, so this proves exactly one
        // arena was stored.
        assertEquals(Set.of("a1"), arenas(s).getConfigurationSection("arenas").getKeys(false));
        assertEquals("world", arenas(s).getString("arenas.a1.mundo"));
    }

    @Test
    void marcaLaEsquinaDelBloqueQueMira() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        // The corner comes from the block looked at, not the player's feet: admin1 stands over
        // 5,10,5 but looks at the glass at 3,10,3, and that is where pos2 lands. From y 200 the
        // look target 0,100,0 is air, so pos1 finds no block and gets the look-first reply.
        String out = s.run("connect admin1", "op admin1", "fill 0 10 0 9 10 9 STONE", "setblock 3 10 3 GLASS",
                "tp admin1 5.5 11 5.5", "look admin1 3 10 3", "cmd admin1 /bp pos2",
                "tp admin1 0.5 200 0.5", "look admin1 0 100 0", "cmd admin1 /bp pos1");
        assertTrue(out.contains("Corner 2 set at 3, 10, 3."), out);
        assertTrue(out.contains("Look at a block first."), out);
    }

    @Test
    void sueloDesdeEsquinasOWorldEditConSusLimites() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        // pos1 stays at 0,10,0 and pos2 changes three times: 20,12,20 is at another height, 1,10,1
        // gives a 2x2 floor below the 3x3 minimum, and 9,10,9 gives 10x10 = 100 blocks; the glass
        // fill over 0..4 on top of the stone gives a two-material floor.
        String out = s.run("connect admin1", "op admin1", "fill 0 10 0 9 10 9 STONE", "fill 0 10 0 4 10 4 GLASS",
                "setblock 20 12 20 STONE", "cmd admin1 /bp create a1",
                "tp admin1 0.5 11 0.5", "look admin1 0 10 0", "cmd admin1 /bp pos1",
                "tp admin1 20.5 13 20.5", "look admin1 20 12 20", "cmd admin1 /bp pos2", "cmd admin1 /bp setfloor a1",
                "tp admin1 1.5 11 1.5", "look admin1 1 10 1", "cmd admin1 /bp pos2", "cmd admin1 /bp setfloor a1",
                "tp admin1 9.5 11 9.5", "look admin1 9 10 9", "cmd admin1 /bp pos2", "cmd admin1 /bp setfloor a1");
        assertTrue(out.contains("Both corners must be at the same height."), out);
        assertTrue(out.contains("The floor must be at least 3x3."), out);
        assertTrue(out.contains("Floor of a1 saved: 10x10 (100 blocks) at y 10."), out);
        YamlConfiguration suelo = YamlConfiguration.loadConfiguration(s.datos("suelos/a1.yml"));
        assertEquals(List.of("minecraft:glass", "minecraft:stone"), suelo.getStringList("paleta"));
        // Blocks are stored as indices into the palette, glass 0 and stone 1, so the first ten
        // entries read one row with five glass then five stone blocks, and the eleventh starts the
        // next row on glass.
        assertTrue(suelo.getString("bloques").startsWith("0,0,0,0,0,1,1,1,1,1,0"), suelo.getString("bloques"));
        // x2 holds the larger x of the two corners, 9 here.
        assertEquals(9, arenas(s).getInt("arenas.a1.suelo.x2"));

        // admin2 marks pos1 alone, so setfloor takes the WorldEdit selection.
        out = s.run("connect admin2", "op admin2", "cmd admin2 /bp create a2", "cmd admin2 /bp setfloor a2",
                "tp admin2 0.5 11 0.5", "look admin2 0 10 0", "cmd admin2 /bp pos1",
                "wesel admin2 0 10 0 80 10 2", "cmd admin2 /bp setfloor a2",
                "wesel admin2 2 10 2 6 10 8", "cmd admin2 /bp setfloor a2");
        // The first setfloor of a2 runs before any corner or selection, so it gets the hint that
        // ends with this text.
        assertTrue(out.contains("or select them with WorldEdit."), out);
        // The selection spans x 0..80 and z 0..2, so 81x3: it meets the 3x3 minimum but breaks the
        // 64 cap on one side.
        assertTrue(out.contains("The floor is 81x3; each side can be at most 64."), out);
        // x 2..6 is 5 wide and z 2..8 is 7 long, 35 blocks; x1 being 2 shows the selection was
        // used in place of the lone pos1 at 0,10,0.
        assertTrue(out.contains("Floor of a2 saved: 5x7 (35 blocks) at y 10."), out);
        assertEquals(2, arenas(s).getInt("arenas.a2.suelo.x1"));
        assertTrue(s.datos("suelos/a2.yml").exists());
    }

    @Test
    void guardaLosPuntosDondeEstaElJugador() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        String out = s.arenaLista();
        assertTrue(out.contains("Lobby of a1 set here.") && out.contains("Exit point of a1 set here."), out);
        YamlConfiguration yml = arenas(s);
        // Each point is kept as a full Location under its own key and read back with getLocation;
        // one axis per point is pinned here.
        assertEquals(30, yml.getLocation("arenas.a1.sala-espera").getX());
        assertEquals(11, yml.getLocation("arenas.a1.inicio").getY());
        assertEquals(20, yml.getLocation("arenas.a1.espectadores").getZ());
        assertEquals(40, yml.getLocation("arenas.a1.salida").getX());
    }

    @Test
    void probabilidadDeMemoriaPropiaOGlobal() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        String out = s.run("cmd admin1 /bp setmemory a1 50%");
        // The reply also names the round memory rounds start from; the stored value is the bare
        // number, 50 for 50%.
        assertTrue(out.contains("Memory round chance of a1: 50% (from round"), out);
        assertEquals(50, arenas(s).getDouble("arenas.a1.memoria"));
        out = s.run("cmd admin1 /bp setmemory a1 abc");
        assertTrue(out.contains("Give a number from 0 to 100, or default."), out);
        // The refused input leaves the earlier 50 in place.
        assertEquals(50, arenas(s).getDouble("arenas.a1.memoria"));
        out = s.run("cmd admin1 /bp setmemory a1 default");
        assertTrue(out.contains("a1 now uses the global memory round chance"), out);
        // default removes the key rather than storing a value, so the arena falls back to the
        // global chance.
        assertFalse(arenas(s).contains("arenas.a1.memoria"));
    }

    @Test
    void activarPideLoQueFaltaYDesactivarParaLaPartida() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        String out = s.arenaLista();
        assertTrue(out.contains("Arena a1 enabled."), out);
        assertTrue(arenas(s).getBoolean("arenas.a1.activada"));
        out = s.run("cmd admin1 /bp create a2", "cmd admin1 /bp enable a2");
        // A bare new arena lacks all four parts, and the reply lists them together in this order.
        assertTrue(out.contains("The arena a2 is missing: floor, lobby, start point, spectator area"), out);
        out = s.run("connect p1", "cmd p1 /bp join a1", "cmd admin1 /bp disable a1");
        // Disabling with a player inside stops the game, tells the player, and moves p1 to x 40,
        // the exit, as checked next.
        assertTrue(out.contains("[p1] [ZalviFen] The game was stopped.") && out.contains("Arena a1 disabled."), out);
        assertEquals(40, s.player("p1").getLocation().getX());
        assertFalse(arenas(s).getBoolean("arenas.a1.activada"));
    }

    @Test
    void borrarQuitaLaArenaYSuCopiaDelSuelo() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        assertTrue(s.datos("suelos/a1.yml").exists());
        // Deleting also stops the game in a1 and removes the floor copy in suelos; bp list is run
        // from the console.
        String out = s.run("connect p1", "cmd p1 /bp join a1", "cmd admin1 /bp delete a1", "bp list");
        assertTrue(out.contains("[p1] [ZalviFen] The game was stopped.") && out.contains("Arena a1 deleted."), out);
        assertTrue(out.contains("There are no arenas yet."), out);
        assertFalse(s.datos("suelos/a1.yml").exists());
        assertFalse(arenas(s).contains("arenas.a1"));
    }

    @Test
    void listaLasArenasTambienTrasReiniciar() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        String out = s.run("cmd admin1 /bp create a2", "connect p1", "cmd p1 /bp join a1", "bp list");
        // Each row is name, state, and players over the maximum: a1 with p1 waiting shows Waiting
        // 1/16, and a2, never enabled, shows Disabled.
        assertTrue(out.contains("- a1 | Waiting | 1/16\n- a2 | Disabled | 0/16"), out);
        s.run("stop");
        // A new server on the same folder reads the arenas back from disk; p1's join is not
        // carried over, so a1 shows 0/16, and disable then enable still work after the restart.
        s = new ServidorDePrueba(carpeta.toFile());
        out = s.run("bp list", "bp disable a1", "bp enable a1");
        assertTrue(out.contains("- a1 | Waiting | 0/16\n- a2 | Disabled | 0/16"), out);
        assertTrue(out.contains("Arena a1 enabled."), out);
    }
}
