package dev.zalvifen;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed melody.
 *
 * <p>Each note is a number from {@code 0} to {@code 24}, one semitone per step, {@code 12}
 * being one octave above {@code 0}. Several notes separated by {@code +} form a chord,
 * {@code -} a rest, and anything that is not a number in that range is ignored.</p>
 *
 * <p>A melody with nothing playable in it is empty.</p>
 */
final class Melodia {
    private final String id;
    private final String sound;
    private final int ticksPerNote;
    private final List<float[]> steps;

    private Melodia(String id, String sound, int ticksPerNote, List<float[]> steps) {
        this.id = id;
        this.sound = sound;
        this.ticksPerNote = ticksPerNote;
        this.steps = steps;
    }

    static Melodia parse(String id, String sound, int ticksPerNote, String notation) {
        List<float[]> steps = new ArrayList<>();
        boolean hayNotas = false;
        // The trim stops leading spaces from producing an empty first token, and empty notation
        // yields one empty token, which is skipped.
        for (String token : notation.trim().split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.equals("-")) {
                // An empty step is a rest.
                steps.add(new float[0]);
                continue;
            }
            List<Float> notas = new ArrayList<>();
            for (String parte : token.split("\\+")) {
                try {
                    int nota = Integer.parseInt(parte);
                    if (nota >= 0 && nota <= 24) {
                        notas.add(pitchOf(nota));
                    }
                } catch (NumberFormatException ignorada) {
                    // A note written by accident does not invalidate the rest of the melody.
                }
            }
            // A token with no valid note becomes an empty step, which plays as a rest.
            float[] paso = new float[notas.size()];
            for (int i = 0; i < paso.length; i++) {
                paso[i] = notas.get(i);
            }
            hayNotas |= paso.length > 0;
            steps.add(paso);
        }
        // At least one tick per note. Without any playable note even the rests are dropped, so the
        // melody is empty.
        return new Melodia(id, sound, Math.max(1, ticksPerNote), hayNotas ? steps : List.of());
    }

    /**
     * Playback pitch of note {@code nota}: note 12 plays at 1.0, and each step up or down is a
     * semitone.
     */
    static float pitchOf(int nota) {
        // Note 0 gives 0.5, note 12 gives 1.0 and note 24 gives 2.0, two octaves apart.
        return (float) Math.pow(2.0, (nota - 12) / 12.0);
    }

    boolean isEmpty() {
        return steps.isEmpty();
    }

    String id() {
        return id;
    }

    String sound() {
        return sound;
    }

    int ticksPerNote() {
        return ticksPerNote;
    }

    int length() {
        return steps.size();
    }

    /** Pitches of step {@code index}; the melody loops. */
    float[] step(int index) {
        // Callers must check isEmpty first, because on an empty melody the modulo divides by zero.
        return steps.get(index % steps.size());
    }
}
