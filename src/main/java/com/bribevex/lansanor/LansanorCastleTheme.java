package com.bribevex.lansanor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Castle floor and object replacements within the castle bounds on level 0: the green-checker
 * floor ({@link #floor(int, int, int)}) and the castle object copies ({@link #object(int, int, int, int)}).
 */
public final class LansanorCastleTheme {

    /** Packed HSL hues. */
    static final int EMERALD = 22;
    static final int GREEN = 20;
    static final int MOSS = 18;

    /** Castle region world bounds ({@link #X0}..{@link #X1}, {@link #Y0}..{@link #Y1}). */
    public static final int X0 = 1590, Y0 = 3653;
    /**
     * Both bounds are inclusive: 36 columns (1590..1625) and 41 rows (3653..3693).
     */
    public static final int X1 = 1625, Y1 = 3693;

    private LansanorCastleTheme() {
    }

    // ----------------------------------------------------------------- floor

    /** One row per y from {@link #Y0}; bit {@code x - X0} marks a castle floor tile. */
    private static final long[] COURTYARD = {
        0L,
        0L,
        0L,
        167772160L,
        520093696L,
        1065353216L,
        1056964608L,
        1065353216L,
        528482496L,
        532677104L,
        519011312L,
        520093680L,
        1073741808L,
        2145385968L,
        4294967008L,
        8589934528L,
        17179869120L,
        17179869120L,
        8589934464L,
        17179869056L,
        17179869056L,
        17179869056L,
        8589934464L,
        17179869152L,
        17179869152L,
        8589934560L,
        4294967008L,
        2145385968L,
        1073741816L,
        520093688L,
        519011320L,
        532677104L,
        528482528L,
        1065353216L,
        1056964608L,
        1065353216L,
        520093696L,
        167772160L,
        0L,
        0L,
        0L
    };

    /** Castle object placements, packed as {@code (x - X0) << 24 | (y - Y0) << 16 | id}. */
    private static final int[] PACKED_OBJECTS = {
        118643978, 118906122, 135224586, 135290122, 135355658, 135421194, 135683338,
        135748874, 135814410, 135879946, 302842674, 303170354, 303432498, 303760178, 353502002, 353764146,
        521274162, 521536306, 201984141, 235538576, 453709370, 453905978, 454692410, 454889018, 185667135,
        186060351, 202509887, 202772031, 269356607, 269422143, 269487679, 270011967, 270077503, 270143039,
        419632099, 387127964, 387259036, 504568476, 504699548, 387193501, 403905181, 404036253, 420682397,
        420813469, 437459613, 437590685, 454236829, 454367901, 471014045, 471145117, 487791261, 487922333,
        504634013, 403970718, 420747934, 437525150, 454302366, 471079582, 487856798, 353901834, 353249760,
        354036192, 521152992, 521677280, 286600712, 353578504, 521481736, 286469641, 353709577, 521350665,
        168647947, 169565451, 185425163, 186342667, 202202379, 203119883, 218979595, 219897099, 235756811,
        236674315, 252534027, 253451531, 269311243, 270228747, 286088459, 286153995, 286219531, 286285067,
        286350603, 286416139, 286678283, 286743819, 286809355, 286874891, 286940427, 287005963, 353197328,
        354114832, 420371728, 421158160, 470441232, 353262865, 353328401, 353393937, 353459473, 353525009,
        353787153, 353852689, 353918225, 353983761, 354049297, 420109585, 421420305, 436886801, 438197521,
        453664017, 454974737, 471751953, 537877777, 537943313, 538008849, 538074385, 538336529, 538402065,
        538467601, 538533137, 420574237, 353334307
    };

    /** Pairs of template object id and its castle copy id. */
    private static final int[] PAINT = {
        23818, 45300, 23819, 45301, 23820, 45302, 23824, 45303,
        23825, 45304, 23806, 45305, 23780, 45306, 11784, 45307,
        11785, 45308, 818, 45309, 29725, 45310, 3642, 45311,
        3647, 45312, 6812, 45313, 6813, 45314, 6814, 45315,
        29731, 45316, 10720, 45317, 7434, 45318, 2189, 45319,
        2192, 45320, 2642, 45321, 12238, 45322, 5091, 45323
    };

    private static final Set<Integer> PLACEMENTS = new HashSet<Integer>();
    private static final Map<Integer, Integer> COPIES = new HashMap<Integer, Integer>();

    static {
        // Static fields initialise in textual order, so PAINT and PACKED_OBJECTS are filled before
        // these loops run. A template ID listed twice keeps its last copy.
        for (int i = 0; i < PAINT.length; i += 2) {
            COPIES.put(PAINT[i], PAINT[i + 1]);
        }
        for (int pack : PACKED_OBJECTS) {
            // A placement listed twice collapses into one key.
            PLACEMENTS.add(pack);
        }
    }

    /** {@code true} when {@code (x, y)} should be the green-checker castle floor. */
    public static boolean floor(int x, int y, int level) {
        // The bounds check keeps y - Y0 in 0..40, a valid COURTYARD row, and x - X0 in 0..35,
        // within the 64 bits of a long.
        if (level != 0 || x < X0 || x > X1 || y < Y0 || y > Y1) {
            return false;
        }
        // >>> binds tighter than &, so this tests bit x - X0 of the row. For example, x = 1590
        // reads bit 0.
        return (COURTYARD[y - Y0] >>> (x - X0) & 1L) != 0;
    }

    /**
     * Castle copy of the object {@code id} at {@code (x, y)} on {@code level}, or {@code id}
     * unchanged when that placement is not one of the castle objects or has no copy in {@link #PAINT}.
     */
    public static int object(int id, int x, int y, int level) {
        if (level != 0 || x < X0 || x > X1 || y < Y0 || y > Y1) {
            return id;
        }
        // An ID above 0xFFFF would spill into the y byte of the key and match the wrong placement.
        // Example: ID 23818 at (1597, 3671) packs to 7 << 24 | 18 << 16 | 23818 = 118643978.
        if (id < 0 || id > 0xFFFF || !PLACEMENTS.contains((x - X0) << 24 | (y - Y0) << 16 | id)) {
            return id;
        }
        // A listed placement with no PAINT entry keeps its ID.
        Integer replacement = COPIES.get(id);
        return replacement != null ? replacement : id;
    }

    /** Returns the castle copy id of {@code templateId}, or -1 when it has none. */
    public static int copyOf(int templateId) {
        // Unlike object, this ignores placement and level.
        Integer replacement = COPIES.get(templateId);
        return replacement != null ? replacement : -1;
    }

    /**
     * Packed HSL floor colour: a green checker for overlays, otherwise the original lightness
     * (clamped to 8..70) on moss green.
     */
    public static int floorColour(int x, int y, int original, boolean overlay) {
        // Overlay tiles alternate by x + y parity. Even gives 20 << 10 | 4 << 7 | 28 = 21020, and
        // odd gives 21142.
        if (overlay) {
            boolean even = ((x + y) & 1) == 0;
            return GREEN << 10 | (even ? 4 : 5) << 7 | (even ? 28 : 22);
        }
        // Only the 7-bit lightness of original is kept, and its hue and saturation are replaced.
        // For example, lightness 100 clamps to 70, giving 18 << 10 | 3 << 7 | 70 = 18886.
        int lum = original & 127;
        lum = lum < 8 ? 8 : (lum > 70 ? 70 : lum);
        return MOSS << 10 | 3 << 7 | lum;
    }

    /** @return the number of castle object placements. */
    public static int objectCount() {
        // Counts array entries, so a repeated placement is counted twice even though PLACEMENTS holds
        // it once.
        return PACKED_OBJECTS.length;
    }

    /** @return the number of castle floor tiles painted green-checker. */
    public static int floorCount() {
        int n = 0;
        for (long row : COURTYARD) {
            n += Long.bitCount(row);
        }
        return n;
    }
}
