// Stand-in for Paper's API, written from ZalviFen's calls, and the stand-in server itself: two flat worlds, the players, the
// plugins of plugins/ (with Vault and WorldEdit stand-ins), commands, permissions and the tick.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import servidor.EconomiaMemoria;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** A plugin that only has to be there: Vault and WorldEdit. */
    private static final class Incluido extends JavaPlugin {
    }

    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Each permission of a plugin.yml with its default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Map<String, Boolean>> permissionOverrides = new HashMap<>();
    private final EconomiaMemoria economy = new EconomiaMemoria();

    /** A server whose plugins/ folder is in the folder, printing to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        console = new ConsoleCommandSender(out);
        Bukkit.setServer(this);
        // Only the overworld and nether exist; a default Paper server also makes an end world.
        worlds.put("world", new World("world", folder));
        worlds.put("world_nether", new World("world_nether", folder));
        Incluido vault = new Incluido();
        vault.init(this, "Vault", new File(folder, "plugins/Vault"), getClass().getClassLoader(), out);
        Incluido worldEdit = new Incluido();
        worldEdit.init(this, "WorldEdit", new File(folder, "plugins/WorldEdit"), getClass().getClassLoader(), out);
        for (JavaPlugin plugin : List.of(vault, worldEdit)) {
            pluginManager.addPlugin(plugin);
            plugin.setEnabled(true);
        }
        services.register(Economy.class, economy, vault);
    }

    /** Loads every plugin jar of plugins/, enables them all, then runs the first tick. */
    public void start() throws IOException {
        File pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        List<JavaPlugin> loaded = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaded.add(load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())));
        }
        enable(loaded);
    }

    /** Loads the plugin whose plugin.yml is on the class loader, enables it and runs the first tick. */
    public JavaPlugin start(ClassLoader loader) throws IOException {
        JavaPlugin plugin = load(loader);
        enable(List.of(plugin));
        return plugin;
    }

    private void enable(List<JavaPlugin> loaded) {
        for (JavaPlugin plugin : loaded) {
            out.println("Enabling " + plugin.getName());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error enabling " + plugin.getName(), e);
            }
        }
        out.println("Done: the server is running");
        tick();
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(ClassLoader loader) throws IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot load " + name, e);
        }
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, out);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared == null ? List.<Map.Entry<String, Map<String, Object>>>of()
                : declared.entrySet()) {
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            List<String> aliasList = aliases instanceof List<?> list ? (List<String>) list
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        if (permissions != null) {
            permissions.forEach((node, settings) -> permissionDefaults.put(node,
                    settings == null ? "op" : String.valueOf(settings.getOrDefault("default", "op"))));
        }
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Disables the plugins, last loaded first, as a stop does. */
    public void stop() {
        List<Plugin> loaded = pluginManager.getPlugins();
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (loaded.get(i) instanceof JavaPlugin plugin && plugin.isEnabled()) {
                out.println("Disabling " + plugin.getName());
                plugin.setEnabled(false);
                scheduler.cancelTasks(plugin);
                pluginManager.unregisterAll(plugin);
            }
        }
        for (World world : getWorlds()) world.save();
        out.println("Server stopped");
    }

    public PrintStream out() { return out; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return services; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public EconomiaMemoria economy() { return economy; }
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** The online player of that name, ignoring case, or null. */
    public Player getPlayer(String name) {
        // Matches exact names only, ignoring case. Paper's getPlayer(String) also accepts a name
        // prefix.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) return online;
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() { return uuid; }

            @Override
            public String getName() { return null; }

            @Override
            public Player getPlayer() { return null; }
        };
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // --- Players and permissions ---

    /** A player joins the server at the spawn of the first world. */
    public Player connect(String name) {
        // Every join starts at the first world's spawn. A real server puts a returning player back
        // where they last stood.
        Player player = new Player(this, name, getWorlds().get(0).getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        out.println(player.getName() + " left the game");
    }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    public void setPermission(String name, String node, boolean value) {
        permissionOverrides.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new HashMap<>()).put(node, value);
    }

    /** An override first, then the plugin.yml default; a node no plugin lists is for ops only. */
    public boolean hasPermission(Player player, String node) {
        String name = player.getName().toLowerCase(Locale.ROOT);
        Boolean set = permissionOverrides.getOrDefault(name, Map.of()).get(node);
        if (set != null) return set;
        boolean op = ops.contains(name);
        // Only "not op" and "!op" are read as not-op. Other spellings Paper accepts, such as
        // "notop", fall through to the op default.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // --- Commands ---

    /** A player types a line in chat: a command fires PlayerCommandPreprocessEvent and runs unless cancelled. */
    public void chat(Player player, String line) {
        if (!line.startsWith("/")) {
            // Plain chat is broadcast straight away without any chat event, where Paper fires one
            // that plugins can cancel or change.
            for (Player online : getOnlinePlayers()) online.sendMessage(Component.text("<" + player.getName() + "> " + line));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, line.substring(1));
    }

    /** Runs a command line (without its slash); "say" is the server's own, the rest come from plugin.yml. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        // Any namespace is stripped, so "minecraft:msg" is looked up as "msg" among plugin
        // commands. The only built-in is say, so vanilla commands are unknown here, unlike on
        // Paper.
        label = label.substring(label.indexOf(':') + 1);
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("say")) {
            Component said = Component.text("[" + sender.getName() + "] " + String.join(" ", args));
            for (Player online : getOnlinePlayers()) online.sendMessage(said);
            console.sendMessage(said);
            return true;
        }
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.getExecutor().onCommand(sender, command, label, args);
    }

    /** The completions of a command line as typed so far (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        if (words.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String known : commands.keySet()) if (known.startsWith(label)) labels.add(known);
            return labels;
        }
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> found = command.getTabCompleter().onTabComplete(sender, command, label,
                java.util.Arrays.copyOfRange(words, 1, words.length));
        return found == null ? List.of() : found;
    }

    // --- Time ---

    /**
     * One tick: the scheduled tasks due, then each player's pending velocity, fall and effects,
     * the pickup of dropped items within reach, the chunks near players, and the worlds saved.
     */
    public void tick() {
        scheduler.tick();
        for (Player player : getOnlinePlayers()) {
            Location at = player.getLocation();
            Vector velocity = player.takeVelocity();
            if (velocity != null) at.add(velocity.getX(), velocity.getY(), velocity.getZ());
            // Falls one block a tick while the block under the feet is air, from the second such
            // tick on: a block laid in the meantime still catches the player, as a slow first tick
            // of falling does.
            int below = (int) Math.floor(at.getY() - 0.01);
            boolean inAir = !player.isFlying()
                    && at.getWorld().getBlockAt(at.getBlockX(), below, at.getBlockZ()).getType().isAir();
            if (player.ticksInAir(inAir) > 1) at.setY(below);
            player.move(at);
            player.tickEffects();
        }
        for (World world : getWorlds()) {
            for (Item item : new ArrayList<>(world.items())) {
                item.tickDelay();
                for (Player player : getOnlinePlayers()) {
                    if (!item.isValid() || item.getPickupDelay() > 0 || player.getWorld() != world
                            || player.getGameMode() == GameMode.SPECTATOR
                            || player.getLocation().distanceSquared(item.getLocation()) > 1.5 * 1.5) continue;
                    EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled() && item.isValid()) {
                        player.getInventory().addItem(item.getItemStack());
                        item.remove();
                    }
                }
            }
            Set<List<Integer>> near = new HashSet<>();
            for (Player player : getOnlinePlayers()) {
                if (player.getWorld() != world) continue;
                Location at = player.getLocation();
                // A chunk counts as loaded while it lies within two chunks of a player in this
                // world. It is dropped as soon as no player is that near, without any
                // ChunkUnloadEvent. A real server loads by its view distance and fires unload
                // events.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) near.add(List.of((at.getBlockX() >> 4) + dx, (at.getBlockZ() >> 4) + dz));
                }
            }
            List<List<Integer>> newlyLoaded = new ArrayList<>(near);
            newlyLoaded.removeAll(world.loadedChunks);
            world.loadedChunks.clear();
            world.loadedChunks.addAll(near);
            for (List<Integer> chunk : newlyLoaded) {
                pluginManager.callEvent(new ChunkLoadEvent(new Chunk(world, chunk.get(0), chunk.get(1))));
            }
            // Every world is saved on every tick, where a real server autosaves on an interval.
            world.save();
        }
    }

    /** The block of "world" at that place. */
    public Block block(int x, int y, int z) {
        return getWorld("world").getBlockAt(x, y, z);
    }
}
