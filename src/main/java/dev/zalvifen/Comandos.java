/*
 * Handles the /bp command and its tab completion. onCommand lowercases the first argument and
 * routes it. Admin words go through canUse and then admin(). Every other word needs zalvifen.play
 * and then goes to a player handler, and unknown words end in help. Admin handlers look up the
 * arena named by the second argument, change its fields, save through plugin.arenas() and call
 * plugin.carteles().update where the enabled state changes. Corners marked with pos1/pos2 are kept
 * per player in memory until setfloor uses them. Tab completion follows the same permission split
 * and filters by the last typed token.
 */
package dev.zalvifen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Subcomandos de {@code /bp}: ejecución y tabulación.
 */
final class Comandos implements TabExecutor {

    /**
     * Only onTabComplete reads this list; onCommand routes player words through its switch, so
     * adding a word here changes suggestions but not what runs.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("join", "leave", "list", "stats", "help");

    /**
     * Membership here decides the path in onCommand. These words are gated by canUse alone and
     * never check zalvifen.play.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of(
            "create", "delete", "pos1", "pos2",
            "setfloor", "setlobby", "setspawn", "setspectator", "setexit", "setmemory",
            "enable", "disable", "start", "stop", "event", "reload");

    /** Subcomandos de moderador: dejan arrancar y cerrar partidas, nada más. */
    private static final List<String> MOD_SUBCOMMANDS = List.of("start", "stop");

    /** Subcomandos que van seguidos de un nombre de arena. */
    private static final List<String> WITH_ARENA = List.of(
            "join", "delete", "setfloor", "setlobby", "setspawn", "setspectator",
            "setexit", "setmemory", "enable", "disable", "start", "stop", "event");

    /**
     * Every handler reaches arenas, matches, settings, messages and statistics through this
     * reference.
     */
    private final ZalviFen plugin;

    /** Esquinas marcadas con {@code /bp pos1/pos2}, sin persistir. */
    private final Map<UUID, Location[]> corners = new HashMap<>();

    Comandos(ZalviFen plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched from the plugin on each call, so whatever plugin.mensajes() returns at that moment
     * is used and nothing is cached here.
     */
    private Mensajes msg() {
        return plugin.mensajes();
    }

    /**
     * Acceso a un subcomando de administración. {@code zalvifen.admin} lo da
     * todo; {@code zalvifen.moderar} deja llevar la tanda ({@code start}/{@code stop})
     * pero no montar arenas ni tocar ajustes.
     */
    private static boolean canUse(CommandSender sender, String sub) {
        // && binds tighter than ||, so zalvifen.moderar only grants start and stop. Admin grants
        // every subcommand.
        return sender.hasPermission("zalvifen.admin")
                || MOD_SUBCOMMANDS.contains(sub) && sender.hasPermission("zalvifen.moderar");
    }

    // --------------------------- Ejecutor --------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means help. Locale.ROOT keeps lowercasing independent of the server locale,
        // so "/bp JOIN x" always becomes "join".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // Admin words are tested first, so start and stop, which are also moderator words, always
        // reach admin() and never the player switch below.
        if (ADMIN_SUBCOMMANDS.contains(sub)) {
            if (!canUse(sender, sub)) {
                msg().send(sender, "sin-permiso");
                return true;
            }
            // admin() sends its own usage and lookup errors, so the only job left here is to
            // report the command as handled.
            admin(sender, sub, args);
            return true;
        }

        // Every non-admin word needs zalvifen.play, including unknown ones that end in help.
        if (!sender.hasPermission("zalvifen.play")) {
            msg().send(sender, "sin-permiso");
            return true;
        }

        // Any word outside the four cases, typos included, shows help instead of an error.
        switch (sub) {
            case "join" -> join(sender, args);
            case "leave" -> leave(sender);
            case "list" -> list(sender);
            case "stats" -> stats(sender, args);
            default -> help(sender);
        }
        // Every path returns true, so Bukkit never prints the command's usage text from
        // plugin.yml.
        return true;
    }

    /**
     * Only players can join. args[1] is the arena name exactly as typed, and any further entry
     * checks are left to plugin.joinArena.
     */
    private void join(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg().send(sender, "solo-jugadores");
            return;
        }
        if (args.length < 2) {
            msg().send(sender, "uso", Map.of("uso", "/bp join <arena>"));
            return;
        }
        Arena arena = plugin.arenas().get(args[1]);
        if (arena == null) {
            msg().send(sender, "arena-no-existe", Map.of("arena", args[1]));
            return;
        }
        plugin.joinArena(player, arena);
    }

    /**
     * The arena name for the confirmation is read from the match object after leave(), since that
     * object still holds its arena reference.
     */
    private void leave(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            msg().send(sender, "solo-jugadores");
            return;
        }
        Partida partida = plugin.partidaOf(player.getUniqueId());
        if (partida == null) {
            msg().send(sender, "no-estas-en-partida");
            return;
        }
        partida.leave(player, true);
        msg().send(sender, "has-salido", Map.of("arena", partida.arena.name));
    }

    /**
     * The status is picked in a fixed order: disabled wins over any match state, and an arena with
     * no match object yet counts as waiting with 0 players.
     */
    private void list(CommandSender sender) {
        if (plugin.arenas().all().isEmpty()) {
            msg().send(sender, "lista-vacia");
            return;
        }
        msg().send(sender, "lista-titulo");
        for (Arena arena : plugin.arenas().all()) {
            Partida partida = plugin.existingPartida(arena);
            String estado;
            // Checked before the match state, so a disabled arena whose match is still counting
            // down is listed as disabled.
            if (!arena.enabled) {
                estado = msg().raw("cartel.estado-desactivada", Map.of());
            } else if (partida == null || partida.estado() == Partida.Estado.ESPERANDO) {
                estado = msg().raw("cartel.estado-esperando", Map.of());
            } else if (partida.estado() == Partida.Estado.CUENTA_ATRAS) {
                estado = msg().raw("cartel.estado-empezando", Map.of());
            } else {
                estado = msg().raw("cartel.estado-en-partida", Map.of());
            }
            // The maximum comes from the arena combined with the global settings, and the player
            // count falls back to 0 when existingPartida returned null.
            sender.sendMessage(msg().get("lista-linea", Map.of(
                    "arena", arena.name,
                    "estado", estado,
                    "jugadores", String.valueOf(partida == null ? 0 : partida.playerCount()),
                    "max", String.valueOf(arena.maxPlayers(plugin.ajustes())))));
        }
    }

    /**
     * With a name, the row is found by its stored name, so players who are offline can be looked
     * up if they have a row. A player without a name sees their own row by UUID, and console
     * without a name gets usage. The reply shows fila.name, the stored spelling, so "/bp stats
     * steve" can print "Steve".
     */
    private void stats(CommandSender sender, String[] args) {
        String name;
        Estadisticas.Fila fila;
        if (args.length >= 2) {
            name = args[1];
            fila = plugin.estadisticas().findByName(name);
        } else if (sender instanceof Player player) {
            name = player.getName();
            fila = plugin.estadisticas().get(player.getUniqueId());
        } else {
            msg().send(sender, "uso", Map.of("uso", "/bp stats <player>"));
            return;
        }
        if (fila == null) {
            // With no row, the typed name is echoed back because there is no stored spelling.
            msg().send(sender, "stats-sin-datos", Map.of("player", name));
            return;
        }
        for (Component line : msg().list("stats", Map.of(
                "player", fila.name,
                "jugadas", String.valueOf(fila.played),
                "victorias", String.valueOf(fila.wins),
                "mejor-ronda", String.valueOf(fila.bestRound)))) {
            sender.sendMessage(line);
        }
    }

    /**
     * The player help is always sent. The admin block is appended only for zalvifen.admin.
     */
    private void help(CommandSender sender) {
        for (Component line : msg().helpList("ayuda-jugador")) {
            sender.sendMessage(line);
        }
        // Moderators see only the player help, because the admin lines need zalvifen.admin.
        if (sender.hasPermission("zalvifen.admin")) {
            for (Component line : msg().helpList("ayuda-admin")) {
                sender.sendMessage(line);
            }
        }
    }

    // --------------------------- Admin -----------------------------

    private void admin(CommandSender sender, String sub, String[] args) {
        // reload, pos1 and pos2 take no arena name, so they are handled before the argument count
        // check.
        if (sub.equals("reload")) {
            plugin.reloadAll(sender);
            return;
        }

        if (sub.equals("pos1") || sub.equals("pos2")) {
            // pos1 fills slot 0 and pos2 slot 1 of the sender's corner array.
            corner(sender, sub.equals("pos1") ? 0 : 1);
            return;
        }

        // Every remaining admin word needs a name, including create.
        if (args.length < 2) {
            msg().send(sender, "uso", Map.of("uso", "/bp " + sub + " <arena>"));
            return;
        }
        String name = args[1];

        // create runs before the lookup, because the lookup would reject a name that does not
        // exist yet.
        if (sub.equals("create")) {
            create(sender, name);
            return;
        }

        Arena arena = plugin.arenas().get(name);
        if (arena == null) {
            msg().send(sender, "arena-no-existe", Map.of("arena", name));
            return;
        }
        Map<String, String> ph = Map.of("arena", arena.name);

        switch (sub) {
            case "delete" -> {
                // Se cierra la partida antes de borrar la arena.
                plugin.partida(arena).stop(false);
                // The arena is deleted only after its match has been stopped, and the match object
                // is dropped afterwards.
                plugin.arenas().delete(arena);
                plugin.forgetPartida(arena);
                msg().send(sender, "arena-borrada", ph);
            }
            case "setfloor" -> setFloor(sender, arena);
            case "setlobby", "setspawn", "setspectator", "setexit" -> setPoint(sender, arena, sub);
            case "setmemory" -> setMemory(sender, arena, args);
            case "enable" -> {
                // missing() returns null when the arena is complete; otherwise its text fills the
                // "faltan" placeholder and enabling is refused.
                String missing = arena.missing(msg());
                if (missing != null) {
                    msg().send(sender, "arena-incompleta", Map.of("arena", arena.name, "faltan", missing));
                    return;
                }
                arena.enabled = true;
                // The flag is saved before carteles is refreshed, so the persisted state and the
                // displayed state agree.
                plugin.arenas().save();
                plugin.carteles().update(arena);
                msg().send(sender, "arena-activada", ph);
            }
            case "disable" -> {
                // Any running match is stopped before the flag flips, so no match keeps running on
                // a disabled arena.
                plugin.partida(arena).stop(false);
                arena.enabled = false;
                plugin.arenas().save();
                plugin.carteles().update(arena);
                msg().send(sender, "arena-desactivada", ph);
            }
            case "start" -> {
                Partida partida = plugin.partida(arena);
                // A forced start is refused for an empty match or one that already reports
                // isActive(), so forceStart only runs on a match that has players and is not
                // active.
                if (partida.playerCount() == 0 || partida.isActive()) {
                    msg().send(sender, "no-se-puede-empezar", ph);
                    return;
                }
                partida.forceStart();
                msg().send(sender, "forzado-inicio", ph);
            }
            case "stop" -> {
                // Stop is sent even when nothing is running, and the confirmation is always sent.
                plugin.partida(arena).stop(false);
                msg().send(sender, "detenida", ph);
            }
            case "event" -> event(sender, arena);
            default -> help(sender);
        }
    }

    private void create(CommandSender sender, String name) {
        // Names must be 1 to 32 letters, digits, underscores or hyphens: "Arena_1" passes and "my
        // arena" fails on the space.
        if (!name.matches("[A-Za-z0-9_-]{1,32}")) {
            msg().send(sender, "nombre-invalido");
            return;
        }
        if (plugin.arenas().get(name) != null) {
            msg().send(sender, "arena-ya-existe", Map.of("arena", name));
            return;
        }
        Arena arena = plugin.arenas().create(name);
        // Only player senders get a world name set and saved here. A console-created arena gets
        // its world later from setfloor.
        if (sender instanceof Player player) {
            // Recordamos el mundo en el que está el jugador.
            arena.worldName = player.getWorld().getName();
            plugin.arenas().save();
        }
        msg().send(sender, "arena-creada", Map.of("arena", name));
    }

    /** Marca una esquina del suelo con el bloque que mira el jugador (sin WorldEdit). */
    private void corner(CommandSender sender, int index) {
        // getTargetBlockExact(50) gives the first solid block within 50 blocks, or null when
        // looking at air. The array is created lazily, so pos1 and pos2 can be set in any order
        // and marking again overwrites one slot.
        if (!(sender instanceof Player player)) {
            msg().send(sender, "solo-jugadores");
            return;
        }
        Block target = player.getTargetBlockExact(50);
        if (target == null) {
            msg().send(sender, "mira-un-bloque");
            return;
        }
        corners.computeIfAbsent(player.getUniqueId(), id -> new Location[2])[index] = target.getLocation();
        msg().send(sender, index == 0 ? "pos1-marcada" : "pos2-marcada", Map.of(
                "x", String.valueOf(target.getX()),
                "y", String.valueOf(target.getY()),
                "z", String.valueOf(target.getZ())));
    }

    /**
     * Toma como suelo el rectángulo definido por dos esquinas alineadas a la
     * misma altura. Las dos esquinas pueden venir de {@code /bp pos1} y
     * {@code /bp pos2} o, si no están marcadas, de la selección de WorldEdit.
     */
    private void setFloor(CommandSender sender, Arena arena) {
        // Refused while an existing match has players or is not waiting, because the floor bounds
        // and backup would change under it.
        if (!(sender instanceof Player player)) {
            msg().send(sender, "solo-jugadores");
            return;
        }
        Partida partida = plugin.existingPartida(arena);
        if (partida != null && (partida.playerCount() > 0 || partida.estado() != Partida.Estado.ESPERANDO)) {
            msg().send(sender, "arena-en-uso", Map.of("arena", arena.name));
            return;
        }

        // Las esquinas marcadas a mano tienen prioridad sobre WorldEdit.
        Location pos1;
        Location pos2;
        Location[] marked = corners.get(player.getUniqueId());
        // Both marked corners are needed. With only one set, the WorldEdit selection is tried
        // instead.
        if (marked != null && marked[0] != null && marked[1] != null) {
            pos1 = marked[0];
            pos2 = marked[1];
        } else if (Bukkit.getPluginManager().isPluginEnabled("WorldEdit")) {
            Location[] selection = SeleccionWorldEdit.corners(player);
            if (selection == null) {
                msg().send(sender, "sin-seleccion");
                return;
            }
            pos1 = selection[0];
            pos2 = selection[1];
        } else {
            msg().send(sender, "sin-seleccion");
            return;
        }

        if (!pos1.getWorld().equals(pos2.getWorld())) {
            msg().send(sender, "esquinas-otro-mundo");
            return;
        }
        // The floor is a flat layer, so both corners must share the block Y.
        if (pos1.getBlockY() != pos2.getBlockY()) {
            msg().send(sender, "esquinas-altura");
            return;
        }

        // Both ends are inclusive. For corners (10,64,5) and (4,64,12), width is |10-4|+1 = 7 and
        // depth is |5-12|+1 = 8, giving 56 blocks.
        int width = Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
        int depth = Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
        int max = plugin.ajustes().maxFloorSize;
        // The size limit is checked before the minimum, so an oversized selection reports its own
        // width and depth.
        if (width > max || depth > max) {
            msg().send(sender, "suelo-grande",
                    Map.of("max", String.valueOf(max), "ancho", String.valueOf(width), "largo", String.valueOf(depth)));
            return;
        }
        if (width < 3 || depth < 3) {
            msg().send(sender, "suelo-pequeno");
            return;
        }

        arena.worldName = pos1.getWorld().getName();
        arena.hasFloor = true;
        // min/max make corner order irrelevant: the example above stores minX 4, maxX 10, minZ 5,
        // maxZ 12 and y 64.
        arena.minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        arena.maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        arena.minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        arena.maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        arena.y = pos1.getBlockY();

        // captureBackup runs once the arena holds the new bounds, and the save after it persists
        // them.
        plugin.arenas().captureBackup(arena);
        plugin.arenas().save();
        // Marked corners are used once. The next setfloor needs fresh marks or falls back to
        // WorldEdit.
        corners.remove(player.getUniqueId());

        msg().send(sender, "suelo-guardado", Map.of(
                "arena", arena.name,
                "ancho", String.valueOf(width),
                "largo", String.valueOf(depth),
                "bloques", String.valueOf(width * depth),
                "y", String.valueOf(arena.y)));
    }

    /**
     * {@code /bp event <arena>}: anuncia el evento a todos y mete en la arena a
     * cada jugador online con {@code zalvifen.play} que no esté exento ni
     * ocupado. Solo si la partida no está activa ni restaurándose.
     */
    private void event(CommandSender sender, Arena arena) {
        // The arena must be enabled and complete, and its match must be neither active nor
        // restoring, before anything is announced.
        Map<String, String> ph = Map.of("arena", arena.name);

        if (!arena.enabled) {
            msg().send(sender, "arena-desactivada-jugador", ph);
            return;
        }
        String missing = arena.missing(msg());
        if (missing != null) {
            msg().send(sender, "arena-incompleta", Map.of("arena", arena.name, "faltan", missing));
            return;
        }
        Partida partida = plugin.partida(arena);
        if (partida.isActive() || partida.estado() == Partida.Estado.RESTAURANDO) {
            msg().send(sender, "evento-no-disponible", ph);
            return;
        }

        // Anuncio global a todos los jugadores conectados.
        for (Player online : Bukkit.getOnlinePlayers()) {
            msg().send(online, "evento-anuncio", ph);
        }

        // Se recorre una copia de la lista de jugadores conectados.
        int entran = 0;
        int ocupados = 0;
        int llena = 0;
        int exentos = 0;
        // The loop runs over a snapshot of the online players because joinArena can change player
        // state while the loop runs. Each player lands in exactly one of the four counters, so
        // their sum is the number of players in the snapshot.
        for (Player online : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            // Players without zalvifen.play are counted as exempt too.
            if (online.hasPermission("zalvifen.event.exempt") || !online.hasPermission("zalvifen.play")) {
                exentos++;
                continue;
            }
            // Players already in this match count as entering without being joined again.
            if (plugin.partidaOf(online.getUniqueId()) == partida) {
                entran++;
                continue;
            }
            // En partida en otra arena, en otro minijuego o muerto: ocupado.
            if (plugin.partidaOf(online.getUniqueId()) != null
                    || OtrosMinijuegos.busy(online)
                    || online.isDead()) {
                ocupados++;
                msg().send(online, "evento-ocupado", ph);
                continue;
            }
            // canJoin is asked per player, so once the match fills, the remaining candidates are
            // counted as llena.
            if (!partida.canJoin()) {
                llena++;
                msg().send(online, "arena-llena-jugador", ph);
                continue;
            }
            plugin.joinArena(online, arena);
            // Membership is read again after joinArena, and a player it did not place is counted
            // as busy.
            if (plugin.partidaOf(online.getUniqueId()) == partida) {
                entran++;
            } else {
                ocupados++;
            }
        }

        msg().send(sender, "evento-resumen", Map.of(
                "arena", arena.name,
                "entran", String.valueOf(entran),
                "ocupados", String.valueOf(ocupados),
                "llena", String.valueOf(llena),
                "exentos", String.valueOf(exentos)));
    }

    /** Número para los mensajes, sin decimales si es entero: {@code 15.0 → 15}, {@code 42.125 → 42.125}. */
    private static String trim(double porcentaje) {
        // The cast to long drops the ".0" that String.valueOf(double) would otherwise print.
        return porcentaje == Math.rint(porcentaje)
                ? String.valueOf((long) porcentaje)
                : String.valueOf(porcentaje);
    }

    /**
     * {@code /bp setmemory <arena> <0-100|default>}: probabilidad de memoria de
     * esta arena. &ldquo;default&rdquo; vuelve al valor global.
     */
    private void setMemory(CommandSender sender, Arena arena, String[] args) {
        // memoryChance -1 marks "use the global value", which is why the default branch reports
        // the global chance.
        if (args.length < 3) {
            msg().send(sender, "uso", Map.of("uso", "/bp setmemory " + arena.name + " <0-100|default>"));
            return;
        }
        if (args[2].equalsIgnoreCase("default")) {
            arena.memoryChance = -1;
            plugin.arenas().save();
            msg().send(sender, "memoria-por-defecto", Map.of(
                    "arena", arena.name,
                    "probabilidad", trim(plugin.ajustes().memoryChance)));
            return;
        }
        double porcentaje;
        try {
            // Commas and percent signs are tolerated: "12,5%" becomes "12.5", which parses as
            // 12.5.
            porcentaje = Double.parseDouble(args[2].replace(',', '.').replace("%", ""));
        } catch (NumberFormatException e) {
            // Unparseable input becomes -1 so it fails the range check below and gets the same
            // message as an out-of-range number.
            porcentaje = -1;
        }
        // The range is 0 to 100 inclusive, so both 0 and 100 are accepted.
        if (porcentaje < 0 || porcentaje > 100) {
            msg().send(sender, "memoria-invalida");
            return;
        }
        arena.memoryChance = porcentaje;
        plugin.arenas().save();
        msg().send(sender, "memoria-guardada", Map.of(
                "arena", arena.name,
                "probabilidad", trim(porcentaje),
                "desde", String.valueOf(plugin.ajustes().memoryFromRound)));
    }

    private void setPoint(CommandSender sender, Arena arena, String sub) {
        if (!(sender instanceof Player player)) {
            msg().send(sender, "solo-jugadores");
            return;
        }
        // getLocation includes yaw and pitch, so the stored point also keeps the direction the
        // player faces.
        Location loc = player.getLocation();
        switch (sub) {
            case "setlobby" -> arena.lobby = loc;
            case "setspawn" -> arena.spawn = loc;
            case "setspectator" -> arena.spectator = loc;
            // Only setexit reaches this default, since just four words are routed to setPoint.
            default -> arena.exit = loc;
        }
        plugin.arenas().save();
        // substring(3) strips "set", so "setlobby" uses the key "punto-guardado-lobby".
        msg().send(sender, "punto-guardado-" + sub.substring(3), Map.of("arena", arena.name));
    }

    // -------------------------- Tabulación -------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            if (sender.hasPermission("zalvifen.play")) {
                out.addAll(PLAYER_SUBCOMMANDS);
            }
            // Moderator words are added only without zalvifen.admin, because start and stop are
            // already in the admin list and would appear twice.
            if (sender.hasPermission("zalvifen.admin")) {
                out.addAll(ADMIN_SUBCOMMANDS);
            } else if (sender.hasPermission("zalvifen.moderar")) {
                out.addAll(MOD_SUBCOMMANDS);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (WITH_ARENA.contains(sub)) {
                // Arena names are offered after any arena-taking word, and online player names
                // after stats.
                out.addAll(plugin.arenas().names());
            } else if (sub.equals("stats")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    out.add(player.getName());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("setmemory")) {
            out.addAll(List.of("0", "10", "25", "50", "default"));
        }
        // Suggestions are filtered case-insensitively by the token being typed: "/bp se" keeps
        // setfloor, setlobby, setspawn, setspectator, setexit and setmemory.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(name -> !name.toLowerCase(Locale.ROOT).startsWith(prefix));
        return out;
    }
}
