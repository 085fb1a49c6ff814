/*
 * Tests join signs: a sign written with [zalvifen] and an arena name becomes a join sign whose
 * lines follow the arena's state and player count. Right-clicking the sign joins, only an admin
 * can create or break one, and the signs are saved in arenas.yml as world;x;y;z entries. lineas
 * reads the front side back as plain text for comparison.
 */
package dev.zalvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: join signs. */
class CartelesTest {
    @TempDir
    Path carpeta;

    /** The four front lines of the sign at that place of "world", joined by " | ". */
    private static String lineas(ServidorDePrueba s, int x, int y, int z) {
        List<String> lineas = new ArrayList<>();
        // The cast throws ClassCastException if the block at that place is not a sign.
        Sign cartel = (Sign) s.server.block(x, y, z).getState();
        for (int i = 0; i < 4; i++) {
            // Plain text drops colour and style, and empty lines give empty strings, so a blank
            // sign reads " |  |  | ".
            lineas.add(PlainTextComponentSerializer.plainText().serialize(cartel.getSide(Side.FRONT).line(i)));
        }
        return String.join(" | ", lineas);
    }

    private static List<String> carteles(ServidorDePrueba s) {
        return YamlConfiguration.loadConfiguration(s.datos("arenas.yml")).getStringList("arenas.a1.carteles");
    }

    @Test
    void cartelUneYSigueLaPartida() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        // The sign command splits its text on | into four lines; the plugin rewrites them as
        // header, arena, state, and players over the maximum.
        assertTrue(s.run("sign admin1 50 1 50 [zalvifen]|a1||").contains("Join sign for a1 created."));
        assertEquals("[ZalviFen] | a1 | Waiting | 0/16", lineas(s, 50, 1, 50));
        s.run("connect p1", "connect p2", "wait 1");
        assertTrue(s.run("click p1 right 50 1 50").contains("You joined a1."));
        assertEquals("[ZalviFen] | a1 | Waiting | 1/16", lineas(s, 50, 1, 50));
        s.run("click p2 right 50 1 50");
        // Two players start the countdown, shown as Starting.
        assertEquals("[ZalviFen] | a1 | Starting | 2/16", lineas(s, 50, 1, 50));
        s.run("bp start a1");
        assertEquals("[ZalviFen] | a1 | In game | 2/16", lineas(s, 50, 1, 50));
        s.run("bp stop a1");
        // Right after the stop the floor is being restored; after wait 2 the arena is back to
        // Waiting.
        assertEquals("[ZalviFen] | a1 | Restoring | 0/16", lineas(s, 50, 1, 50));
        s.run("wait 2");
        assertEquals("[ZalviFen] | a1 | Waiting | 0/16", lineas(s, 50, 1, 50));
        // Text written over the sign by hand stays until a refresh, which after wait 200 puts the
        // arena lines back because the place is still saved as a join sign.
        s.run("sign admin1 50 1 50 x|||");
        assertEquals("x |  |  | ", lineas(s, 50, 1, 50));
        s.run("wait 200");
        assertEquals("[ZalviFen] | a1 | Waiting | 0/16", lineas(s, 50, 1, 50));
    }

    @Test
    void soloUnAdminLoCreaYLoQuita() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        String salida = s.run("connect p1", "sign p1 50 1 50 [zalvifen]|a1||");
        // A non-admin's sign change is cancelled, so the sign stays blank.
        assertTrue(salida.contains("sign change cancelled"), salida);
        assertEquals(" |  |  | ", lineas(s, 50, 1, 50));
        s.run("sign admin1 51 1 50 [zalvifen]|a1||", "wait 1");
        // p1 breaking the sign is cancelled and the saved entry remains; admin1 breaking it
        // removes the entry.
        assertTrue(s.run("break p1 51 1 50").contains("break: cancelled"));
        assertEquals(List.of("world;51;1;50"), carteles(s));
        assertTrue(s.run("break admin1 51 1 50").contains("Join sign for a1 removed."));
        assertEquals(List.of(), carteles(s));
        // A plain sign placed at the same spot does not join, since its entry is gone.
        s.run("setblock 51 1 50 OAK_SIGN");
        assertFalse(s.run("click p1 right 51 1 50").contains("joined"));
    }

    @Test
    void cartelLejanoSeRefrescaAlAcercarse() throws IOException {
        ServidorDePrueba s = new ServidorDePrueba(carpeta.toFile());
        s.arenaLista();
        // The sign at 300,1,305 is made with admin1 close by; admin1 then moves away before p1
        // joins.
        s.run("tp admin1 300 1 300", "sign admin1 300 1 305 [zalvifen]|a1||", "tp admin1 40 1 40", "wait 1",
                "connect p1", "cmd p1 /bp join a1", "wait 1");
        assertEquals("[ZalviFen] | a1 | Waiting | 0/16", lineas(s, 300, 1, 305));
        s.run("tp admin1 300 1 300", "wait 2");
        // It shows the new count only after admin1 comes back near it and wait 2 runs.
        assertEquals("[ZalviFen] | a1 | Waiting | 1/16", lineas(s, 300, 1, 305));
    }
}
