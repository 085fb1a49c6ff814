package dev.zalvifen;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * WorldEdit selection of a player's corners.
 *
 * <p>In its own class so that the WorldEdit types are only loaded when it is used.</p>
 */
final class SeleccionWorldEdit {
    private SeleccionWorldEdit() {}

    /**
     * The player's selection reduced to its bounding corners, or null when there is none.
     *
     * <p>The corners are the minimum and maximum points of the selected region.</p>
     */
    static Location[] corners(Player jugador) {
        // An incomplete or missing selection throws, and it is reported as null by the catch
        // below.
        try {
            LocalSession session = WorldEdit.getInstance().getSessionManager()
                    .get(BukkitAdapter.adapt(jugador));
            World mundo = session.getSelectionWorld();
            if (mundo == null) {
                return null;
            }
            Region seleccion = session.getSelection(mundo);
            // These are block coordinates, so the max Location is the corner block's origin, not
            // its far edge.
            BlockVector3 min = seleccion.getMinimumPoint();
            BlockVector3 max = seleccion.getMaximumPoint();
            org.bukkit.World mundoBukkit = BukkitAdapter.adapt(mundo);
            return new Location[] {
                new Location(mundoBukkit, min.x(), min.y(), min.z()),
                new Location(mundoBukkit, max.x(), max.y(), max.z()) };
        } catch (Exception ex) {
            // Any failure reading the selection is reported as no selection.
            return null;
        }
    }
}
