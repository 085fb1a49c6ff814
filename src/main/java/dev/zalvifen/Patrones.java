/*
 * Builds floor layouts as flat arrays of colour indices, one per grid cell in row-major order
 * (cell r, c sits at r * cols + c), each index from 0 to dist - 1. generate sends a pattern kind
 * to its builder, and pick draws that kind from weights. Every builder draws only from the
 * caller's Random, so the same seed and calls repeat the same layout. dist must be at least 1, and
 * at least 2 for AJEDREZ.
 */
package dev.zalvifen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Generator of the floor patterns. Each one gives, for every cell of the grid, the index of
 * its colour.
 */
final class Patrones {
    private Patrones() {}

    /**
     * One full map, row by row.
     *
     * @return the index of the colour for each cell
     */
    static int[] generate(Ajustes.Patron patron, int rows, int cols, int dist,
            Random azar) {
        // The switch expression has no default, so a new pattern constant will not compile until
        // it gets a case here.
        return switch (patron) {
            case CASILLAS -> baldosas(rows, cols, dist, azar);
            case FRANJAS -> franjas(rows, cols, dist, azar);
            case ANILLOS -> anillos(rows, cols, dist, azar);
            case AJEDREZ -> ajedrez(rows, cols, dist, azar);
            case DIAGONALES -> diagonales(rows, cols, dist, azar);
        };
    }

    /** Draws a pattern according to the weights. */
    static Ajustes.Patron pick(Map<Ajustes.Patron, Double> pesos, Random azar) {
        double total = 0;
        for (double peso : pesos.values()) {
            total += peso;
        }
        // marca falls in [0, total) and each weight is subtracted in map order. With CASILLAS 1
        // and FRANJAS 3, total is 4; a marca of 2.5 becomes 1.5 and then -1.5, so FRANJAS is
        // chosen.
        double marca = azar.nextDouble() * total;
        for (Map.Entry<Ajustes.Patron, Double> opcion : pesos.entrySet()) {
            marca -= opcion.getValue();
            if (marca < 0) {
                return opcion.getKey();
            }
        }
        // Reached when no weight drives marca below zero, as with an empty map or all weights
        // zero.
        return Ajustes.Patron.CASILLAS;
    }

    private static int[] baldosas(int rows, int cols, int dist, Random azar) {
        // Squares of 1x1, 2x2 or 3x3 cells, each of a single colour.
        int[] celdas = new int[rows * cols];
        boolean[] ocupada = new boolean[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // A cell already covered by an earlier square starts no new one. Squares are
                // clipped at the edges and never overwrite covered cells, so some end up as
                // partial shapes.
                if (ocupada[r * cols + c]) {
                    continue;
                }
                int lado = 1 + azar.nextInt(3);
                int color = azar.nextInt(dist);
                for (int pr = 0; pr < lado && r + pr < rows; pr++) {
                    for (int pc = 0; pc < lado && c + pc < cols; pc++) {
                        int i = (r + pr) * cols + (c + pc);
                        if (!ocupada[i]) {
                            ocupada[i] = true;
                            celdas[i] = color;
                        }
                    }
                }
            }
        }
        return celdas;
    }

    private static int[] franjas(int rows, int cols, int dist, Random azar) {
        // Bands one to three cells thick, along the rows or along the columns.
        int[] celdas = new int[rows * cols];
        boolean porColumnas = azar.nextBoolean();
        int grosor = 1 + azar.nextInt(3);
        // Rounds up so a thinner last band still gets a colour: 10 columns at thickness 3 give (10
        // + 2) / 3 = 4 bands.
        int tramos = ((porColumnas ? cols : rows) + grosor - 1) / grosor;
        int[] colores = secuenciaDeColores(tramos, dist, azar);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                celdas[r * cols + c] = colores[(porColumnas ? c : r) / grosor];
            }
        }
        return celdas;
    }

    private static int[] anillos(int rows, int cols, int dist, Random azar) {
        // Square rings around the centre, one or two cells thick.
        int[] celdas = new int[rows * cols];
        int grosor = 1 + azar.nextInt(2);
        double cr = (rows - 1) / 2.0;
        double cc = (cols - 1) / 2.0;
        // Ring numbers are rounded Chebyshev distances from the centre. On a 10x10 grid the centre
        // is 4.5 and a corner rounds to 5; with thickness 1 this gives 4 + 2 = 6 colours, so index
        // 5 fits.
        int radioMax = (int) (Math.max(cr, cc) / grosor) + 2;
        int[] colores = secuenciaDeColores(radioMax, dist, azar);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int anillo = (int) Math.round(
                        Math.max(Math.abs(r - cr), Math.abs(c - cc)));
                celdas[r * cols + c] = colores[anillo / grosor];
            }
        }
        return celdas;
    }

    private static int[] ajedrez(int rows, int cols, int dist, Random azar) {
        // Chess board of two to four distinct colours, in squares of one to three cells.
        int[] celdas = new int[rows * cols];
        int tamano = 1 + azar.nextInt(3);
        // With dist 3 the bound is min(3, 2) = 2, so two or three colours are drawn.
        int[] colores = coloresDistintos(2 + azar.nextInt(Math.min(3, dist - 1)), dist, azar);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                celdas[r * cols + c] = colores[((r / tamano) + (c / tamano)) % colores.length];
            }
        }
        return celdas;
    }

    private static int[] diagonales(int rows, int cols, int dist, Random azar) {
        // Diagonal bands one to three cells thick, in either direction.
        int[] celdas = new int[rows * cols];
        int grosor = 1 + azar.nextInt(3);
        boolean contraria = azar.nextBoolean();
        // r + c reaches rows + cols - 2 at most, so (rows + cols) / grosor + 2 entries always
        // cover it.
        int[] colores = secuenciaDeColores((rows + cols) / grosor + 2, dist, azar);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int diagonal = contraria ? r + (cols - 1 - c) : r + c;
                celdas[r * cols + c] = colores[diagonal / grosor];
            }
        }
        return celdas;
    }

    private static int[] secuenciaDeColores(int tramos, int dist, Random azar) {
        int[] colores = new int[Math.max(1, tramos)];
        for (int i = 0; i < colores.length; i++) {
            int color;
            do {
                color = azar.nextInt(dist);
            } while (i > 0 && color == colores[i - 1] && dist > 1);
            colores[i] = color;
        }
        return colores;
    }

    private static int[] coloresDistintos(int cuantos, int dist, Random azar) {
        List<Integer> candidatos = new ArrayList<>();
        for (int c = 0; c < dist; c++) {
            candidatos.add(c);
        }
        Collections.shuffle(candidatos, azar);
        int[] colores = new int[Math.min(cuantos, dist)];
        for (int i = 0; i < colores.length; i++) {
            colores[i] = candidatos.get(i);
        }
        return colores;
    }
}
