package dev.zalvifen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import servidor.Consola;

/**
 * The stand-in server on a temporary folder with ZalviFen loaded from the classpath, driven with
 * console lines as an admin would type them.
 */
final class ServidorDePrueba {
    final File carpeta;
    private final ByteArrayOutputStream salida = new ByteArrayOutputStream();
    final Server server;
    final Consola consola;
    final ZalviFen plugin;

    ServidorDePrueba(File carpeta) throws IOException {
        this.carpeta = carpeta;
        server = new Server(carpeta, new PrintStream(salida, true, StandardCharsets.UTF_8));
        plugin = (ZalviFen) server.start(getClass().getClassLoader());
        consola = new Consola(server);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lineas) {
        salida.reset();
        for (String linea : lineas) consola.run(linea);
        return salida.toString(StandardCharsets.UTF_8);
    }

    Player player(String nombre) {
        return server.getPlayer(nombre);
    }

    File datos(String fichero) {
        return new File(carpeta, "plugins/ZalviFen/" + fichero);
    }

    /** An arena "a1" ready to play: a 10x10 floor at y=10 marked with pos1/pos2, every point set. */
    String arenaLista() {
        return run("connect admin1", "op admin1", "fill 0 10 0 9 10 9 STONE", "fill 0 10 0 4 10 4 GLASS",
                "cmd admin1 /bp create a1", "tp admin1 0.5 11 0.5", "look admin1 0 10 0",
                "cmd admin1 /bp pos1", "tp admin1 9.5 11 9.5", "look admin1 9 10 9", "cmd admin1 /bp pos2", "cmd admin1 /bp setfloor a1",
                "tp admin1 30 1 30", "cmd admin1 /bp setlobby a1", "tp admin1 5 11 5",
                "cmd admin1 /bp setspawn a1", "tp admin1 20 1 20", "cmd admin1 /bp setspectator a1",
                "tp admin1 40 1 40", "cmd admin1 /bp setexit a1", "cmd admin1 /bp enable a1");
    }
}
