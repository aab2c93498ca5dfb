package com.bribevex.lansanor;

import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

/**
 * The pet table object: its definition is pointed at a custom model, and that
 * model is recoloured every phase to animate the belt, bore, beam, screen,
 * lights, crest and glint. Models are cached per phase via modelKey().
 */
public final class PetTableFx {

    public static final int MODEL  = 71320;
    public static final int OBJECT = 32706;
    public static final int TEMPLATE = 6200;

    // milliseconds per phase, and phases per cycle
    public static final int STEP_MS = 110;
    public static final int PHASES  = 24;

    // belt (slots 0-3)
    public static final int BELT = 0, BELT_GROUPS = 4;
    // bore (slots 4-9)
    public static final int BORE = 4, BORE_GROUPS = 6;
    public static final int LIGHTS = 5;         // number of light slots
    public static final int SCREEN = 11;

    public static final int BEAM = 10;
    public static final int LIGHT = 12;         // first of the light slots (12-16)
    public static final int CREST = 17;
    public static final int GLINT = 18;
    /**
     * The slot layout is belt 0-3, bore 4-9, beam 10, screen 11, lights 12-16, crest 17 and glint
     * 18, making 19 slots.
     */
    public static final int SLOTS = 19;         // distinct recoloured slots

    // placeholder colours the model is built with, one per slot
    private static final int[] SOURCES = new int[SLOTS];
    static {
        // Hue 60 with lum 2 to 20 keeps these placeholders distinct from each other and from
        // PetFx's hue-63 ones.
        for (int i = 0; i < SLOTS; i++) SOURCES[i] = PetFx.hsl(60, 1, i + 2);
    }

    /** When non-negative, pins the colour phase instead of following the clock. */
    public static int forcedPhase = -1;

    private PetTableFx() {}

    public static boolean isTable(int id) { return id == OBJECT; }

    static int hsl(int h, int s, int l) {
        if (l < 1) l = 1; if (l > 126) l = 126;
        return (h & 0x3F) << 10 | (s & 7) << 7 | l;
    }

    public static int[] sources() { return SOURCES.clone(); }

    public static int phase() {
        if (forcedPhase >= 0) return forcedPhase % PHASES;
        // 110 ms times 24 phases gives one cycle every 2640 ms.
        return (int) ((System.currentTimeMillis() / STEP_MS) % PHASES);
    }

    // the target colour of every slot at one phase
    public static int[] colours(int p) {
        int[] out = new int[SLOTS];
        double t = p / (double) PHASES;

        final int BRIGHT = hsl(32, 6, 96);
        final int GREY  = hsl(50, 2, 38);

        // BELT: a single lit segment chasing round, three laps per cycle
        int lit = (int) (BELT_GROUPS * t * 3) % BELT_GROUPS;
        for (int i = 0; i < BELT_GROUPS; i++) out[BELT + i] = i == lit ? BRIGHT : GREY;

        // BORE: a lit segment with a fading tail, two laps per cycle
        int litB = (int) (BORE_GROUPS * t * 2) % BORE_GROUPS;
        for (int i = 0; i < BORE_GROUPS; i++) {
            int dist = (litB - i + BORE_GROUPS) % BORE_GROUPS;
            int lum = 70;
            if (dist == 0) lum = 116;
            else if (dist == 1) lum = 92;
            else if (dist != 2) lum = 52;
            out[BORE + i] = hsl(dist == 0 ? 31 : 33, 7, lum);
        }

        // BEAM: pulses three times per cycle
        double pulse = 0.5 + 0.5 * Math.sin(2 * Math.PI * 3 * t);
        // Beam lum swings between 70 and 120.
        out[BEAM] = hsl(32, 6, 70 + (int) Math.round(50 * pulse));

        // SCREEN: flickers between two shades
        out[SCREEN] = (p % 6) < 3 ? hsl(50, 6, 78) : hsl(51, 5, 66);

        // LIGHTS: switch on one by one, then blink together at the end of the cycle
        int nOn = (int) (t * 6.99);
        for (int i = 0; i < LIGHTS; i++) {
            boolean lightOn = nOn > LIGHTS ? (p % 2 == 0) : (i < nOn);
            out[LIGHT + i] = lightOn ? hsl(9, 6, 104) : hsl(50, 3, 30);
        }

        // CREST: slow brightness swell once per cycle
        double twinkle = 0.5 + 0.5 * Math.sin(2 * Math.PI * t + 1.4);
        // The 1.4-radian offset keeps the crest's peak away from phase 0. Lum ranges from 60 to
        // 106.
        out[CREST] = hsl(51, 6, 60 + (int) Math.round(46 * twinkle));

        // GLINT: flashes for two phases out of every eight
        out[GLINT] = (p % 8) < 2 ? hsl(10, 1, 126) : hsl(9, 6, 84);
        return out;
    }

    public static void apply(ObjectDefinition def) {
        // a single custom model, recoloured by recolour()
        def.modelIds = new int[] { MODEL };
        def.modelTypes = null;

        def.ambientLighting = 24;
        def.lightDiffusion  = 0;
        def.contouredGround = false;
        def.delayShading    = false;
        def.scaleX = 128; def.scaleY = 128; def.scaleZ = 128;
        def.translateX = 0; def.translateY = 0; def.translateZ = 0;
        def.animation = -1;
        def.childrenIDs = null;
        def.varbit = -1; def.varp = -1;
        def.isInteractive = true;
    }

    // table models are cached per phase, so the phase is folded into the key
    public static long modelKey(long base) { keyPhase = phase(); return ((long) (keyPhase + 1)) << 40 | base; }

    // the phase last folded into a cache key, or -1 before any key was made
    private static int keyPhase = -1;

    /** Paints the table model with the colours of the phase last folded into a cache key. */
    public static void recolour(Model model) {
        if (model == null) return;
        int[] to = colours(keyPhase >= 0 ? keyPhase : phase());
        for (int i = 0; i < SLOTS; i++) model.recolor(SOURCES[i], to[i]);
    }
}
