// Stand-in: the console of the stand-in server. It enables every plugin jar in plugins/ and reads
// lines from standard input: a console command (such as "bp list") or one of the verbs below.
package servidor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public final class Consola {
    private final Server server;

    public Consola(Server server) {
        this.server = server;
    }

    /** Starts the server in the current folder and runs the lines of standard input. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out);
        server.start();
        Consola consola = new Consola(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.trim().equals("crash")) {
                System.out.flush();
                Runtime.getRuntime().halt(0);
            }
            if (!consola.run(line)) return;
        }
        server.stop();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "stop" -> {
                    server.stop();
                    return false;
                }
                case "connect" -> server.connect(w[1]);
                case "quit" -> server.quit(player(w[1]));
                case "op" -> server.setOp(w[1], true);
                case "perm" -> server.setPermission(w[1], w[2], Boolean.parseBoolean(w[3]));
                case "cmd" -> server.chat(player(w[1]), rest(line, 2));
                case "tab" -> {
                    CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                    print("completions: " + String.join(", ", server.tabComplete(sender, rest(line, 2).substring(1))));
                }
                case "tp" -> teleport(player(w[1]), location(player(w[1]), w, 2),
                        w.length > 6 ? TeleportCause.valueOf(w[6].toUpperCase(Locale.ROOT)) : TeleportCause.COMMAND);
                case "look" -> look(player(w[1]), num(w[2]), num(w[3]), num(w[4]));
                case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
                case "hold" -> player(w[1]).getInventory().setHeldItemSlot(num(w[2]));
                case "give" -> player(w[1]).getInventory().addItem(
                        new ItemStack(material(w[2]), w.length > 3 ? num(w[3]) : 1));
                case "setblock" -> server.block(num(w[1]), num(w[2]), num(w[3])).setType(material(w[4]));
                case "fill" -> fill(num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), material(w[7]));
                case "sign" -> sign(player(w[1]), server.block(num(w[2]), num(w[3]), num(w[4])), rest(line, 5).split("\\|", -1));
                case "click" -> click(player(w[1]), w[2].equals("right"),
                        w.length > 5 ? server.block(num(w[3]), num(w[4]), num(w[5])) : null);
                case "break" -> breakBlock(player(w[1]), server.block(num(w[2]), num(w[3]), num(w[4])));
                case "place" -> place(player(w[1]), server.block(num(w[2]), num(w[3]), num(w[4])), material(w[5]));
                case "attack" -> attack(player(w[1]), player(w[2]));
                case "try" -> tryAction(player(w[1]), w[2], w.length > 3 ? player(w[3]) : null);
                case "wesel" -> select(player(w[1]), BlockVector3.at(num(w[2]), num(w[3]), num(w[4])),
                        BlockVector3.at(num(w[5]), num(w[6]), num(w[7])));
                case "balance" -> print(w[1] + " balance: "
                        + server.economy().format(server.economy().getBalance(player(w[1]))));
                case "wait" -> {
                    for (int i = num(w[1]); i > 0; i--) server.tick();
                }
                case "screen" -> print(screen(player(w[1])));
                default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            print("Error in '" + line.trim() + "': " + e);
        }
        return true;
    }

    private void print(String text) {
        server.out().println(text);
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private static int num(String text) {
        return Integer.parseInt(text);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    /** The line after its first n words. */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private Location location(Player player, String[] w, int from) {
        World world = w.length > from + 3 ? server.getWorld(w[from + 3]) : player.getWorld();
        if (world == null) throw new IllegalArgumentException("unknown world " + w[from + 3]);
        Location now = player.getLocation();
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]),
                Double.parseDouble(w[from + 2]), now.getYaw(), now.getPitch());
    }

    // --- The verbs ---

    public void teleport(Player player, Location to, TeleportCause cause) {
        if (!player.teleport(to, cause)) print("teleport of " + player.getName() + " cancelled");
    }

    /** Turns the player to face the middle of that block from the eyes. */
    public void look(Player player, int x, int y, int z) {
        Location at = player.getLocation();
        double dx = x + 0.5 - at.getX();
        // Uses the standing eye height of 1.62 blocks even while sneaking, when a real player's
        // eyes sit lower.
        double dy = y + 0.5 - (at.getY() + 1.62);
        double dz = z + 0.5 - at.getZ();
        at.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        at.setPitch((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        player.move(at);
    }

    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material material) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) server.block(x, y, z).setType(material);
            }
        }
    }

    /** Places a sign and writes it; a cancelled change leaves it blank. */
    public void sign(Player player, Block block, String[] text) {
        block.setType(Material.OAK_SIGN);
        Component[] lines = new Component[4];
        for (int i = 0; i < 4; i++) lines[i] = Component.text(i < text.length ? text[i] : "");
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("sign change cancelled");
            return;
        }
        block.getWorld().setSignLines(block.getX(), block.getY(), block.getZ(), event.lines().clone());
    }

    public void click(Player player, boolean right, Block block) {
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack held = player.getInventory().getItemInMainHand();
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, action,
                held.getType().isAir() ? null : held, block, EquipmentSlot.HAND));
    }

    public void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        // Only turns the block to air; a real server also drops the block's items unless the event
        // turns drops off.
        if (!event.isCancelled()) block.setType(Material.AIR);
        print("break: " + (event.isCancelled() ? "cancelled" : "done"));
    }

    public void place(Player player, Block block, Material material) {
        BlockData before = block.getBlockData();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) block.setBlockData(before, false);
        print("place: " + (event.isCancelled() ? "cancelled" : "done"));
    }

    /** The attack event first, then the damage, each stopped by a cancel. */
    public void attack(Player player, Player target) {
        PrePlayerAttackEntityEvent attack = new PrePlayerAttackEntityEvent(player, target);
        server.getPluginManager().callEvent(attack);
        if (attack.isCancelled()) {
            print("attack: cancelled");
            return;
        }
        // The damage is always 1, whatever is held, unlike a real hit, whose damage depends on the
        // weapon and the attacker's attributes.
        EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(player, target, 1);
        server.getPluginManager().callEvent(damage);
        if (!damage.isCancelled()) target.setHealth(target.getHealth() - 1);
        print("attack: " + (damage.isCancelled() ? "no damage" : "hit"));
    }

    /** Fires the event of a protected action and tells whether it was cancelled. */
    public boolean tryAction(Player player, String kind, Player target) {
        Event event = switch (kind) {
            case "damage" -> new EntityDamageEvent(player, 1);
            case "hunger" -> new FoodLevelChangeEvent(player, player.getFoodLevel() - 1);
            case "drop" -> new PlayerDropItemEvent(player);
            case "invclick" -> new InventoryClickEvent(player);
            case "invdrag" -> new InventoryDragEvent(player);
            case "swap" -> new PlayerSwapHandItemsEvent(player);
            case "interact" -> new PlayerInteractEntityEvent(player, target);
            default -> throw new IllegalArgumentException("unknown action " + kind);
        };
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && event instanceof FoodLevelChangeEvent hunger) player.setFoodLevel(hunger.getFoodLevel());
        print("try " + kind + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
        return event.isCancelled();
    }

    public void select(Player player, BlockVector3 first, BlockVector3 second) {
        WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                .selectCuboid(BukkitAdapter.adapt(player.getWorld()), first, second);
    }

    /** What the player sees now: place and state, boss bars, sidebar, hotbar, effects, last sound. */
    public String screen(Player player) {
        String tag = "[" + player.getName() + "] ";
        Location at = player.getLocation();
        List<String> lines = new ArrayList<>();
        lines.add(tag + String.format(Locale.ROOT, "at %s (yaw %.0f, pitch %.0f) | %s | health %.1f | food %d"
                + " | level %d | flight %s%s", at, at.getYaw(), at.getPitch(), player.getGameMode(),
                player.getHealth(), player.getFoodLevel(), player.getLevel(), player.getAllowFlight(),
                player.isFlying() ? " (flying)" : ""));
        for (BossBar bar : player.bossBars()) {
            lines.add(tag + String.format(Locale.ROOT, "boss bar: %s (%.2f, %s)", plain(bar.name()),
                    bar.progress(), bar.color()));
        }
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            lines.add(tag + "sidebar: " + plain(sidebar.displayName()) + sidebar.scores().values().stream()
                    .sorted((a, b) -> b.getScore() - a.getScore())
                    .map(score -> " / " + (score.customName() == null ? score.getEntry() : plain(score.customName()))
                            + (sidebar.numberFormat() == null ? " " + score.getScore() : ""))
                    .collect(Collectors.joining()));
        }
        List<String> hotbar = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) hotbar.add(slot + " " + player.slotText(slot));
        lines.add(tag + "hotbar (held " + player.getInventory().getHeldItemSlot() + "): " + String.join(" | ", hotbar));
        long stored = Arrays.stream(player.getInventory().getContents()).skip(9).filter(i -> i != null).count();
        lines.add(tag + "other slots: " + stored + " stack(s)");
        lines.add(tag + "effects: " + player.getActivePotionEffects().stream().map(PotionEffect::toString)
                .collect(Collectors.joining(", ")));
        lines.add(tag + String.format(Locale.ROOT, "attributes: movement speed %.2f, jump strength %.2f,"
                        + " max health %.1f | freeze ticks %d", value(player, Attribute.MOVEMENT_SPEED),
                value(player, Attribute.JUMP_STRENGTH), value(player, Attribute.MAX_HEALTH), player.getFreezeTicks()));
        lines.add(tag + "last sound: " + player.lastSound());
        return String.join(System.lineSeparator(), lines);
    }

    private static double value(Player player, Attribute attribute) {
        return player.getAttribute(attribute).getValue();
    }

    private static String plain(Component text) {
        return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text);
    }
}
