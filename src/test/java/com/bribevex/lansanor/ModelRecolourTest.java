/*
 * Tests GoopObjects band recolouring, the PetFx hook and SanctuaryTheme's NPC colour on models
 * built from bare face colour lists. A colour packs hue into bits 10 to 15, saturation into bits 7
 * to 9 and lightness into bits 0 to 6. Each face colour is stored in a short and read back as
 * unsigned. PetFx.forcedPhase pins the animation phase during a test and is reset afterwards.
 */
package com.bribevex.lansanor;

import static org.junit.Assert.assertEquals;

import com.bribevex.entity.model.Model;
import com.bribevex.lansanor.GoopObjects.Band;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Models recoloured by colour bands and by an effect hook, and the band rules they rest on. */
public class ModelRecolourTest {

    @After
    public void unpin() {
        // Resets the pinned phase so that later tests see live animation.
        PetFx.forcedPhase = -1;
    }

    @Test
    public void npcModelIsRecolouredByItsBands() {
        // 8312 (Rotroot, BossBandsA): hue 42 -> 22/6 with light +22, hue 9 -> 22/5.
        Model m = model(hsl(42, 3, 50), hsl(9, 4, 40), hsl(30, 3, 30), hsl(42, 3, 50));
        // Only face 3 has a texture (5); -1 marks the others as untextured, so only those are
        // recoloured.
        m.texture = new short[] {-1, -1, -1, 5};

        GoopObjects.remapNpc(m, 8312);

        // Lightness 50 + 22 = 72, with hue and saturation taken from the band.
        assertEquals(hsl(22, 6, 72), colour(m, 0));
        assertEquals(hsl(22, 5, 40), colour(m, 1));
        assertEquals("no band matches", hsl(30, 3, 30), colour(m, 2));
        assertEquals("textured faces keep their colour", hsl(42, 3, 50), colour(m, 3));
    }

    @Test
    public void petModelIsRecolouredByPetFx() {
        PetFx.forcedPhase = 5;
        int[] sources = PetFx.sources();
        // One extra face with a colour that is not a PetFx source, to show that other colours are
        // left alone.
        int[] faces = Arrays.copyOf(sources, sources.length + 1);
        faces[sources.length] = hsl(10, 2, 50);
        Model m = model(faces);

        PetFx.recolour(m, PetFx.FIRST_NPC);

        // The target colours for phase 5, compared with their low 16 bits, as the faces hold them.
        int[] to = PetFx.colours(0, 5);
        for (int f = 0; f < sources.length; f++) {
            assertEquals("slot " + f, to[f] & 0xFFFF, colour(m, f));
        }
        assertEquals(hsl(10, 2, 50), colour(m, sources.length));
    }

    @Test
    public void bandRangesAreInclusiveAndTheFirstMatchWins() {
        // From the asserts below: hue 10..12, saturation 2..4, lightness 20..40, mapped to hue 30
        // and saturation 5 with lightness * 100 / 100 + 0.
        Band narrow = new Band(10, 12, 2, 4, 20, 40, 30, 5, 100, 0);
        Band any = new Band(0, 63, 0, 7, 0, 127, 1, 1, 100, 0);
        Band[] bands = {narrow, any};

        assertEquals(hsl(30, 5, 20), GoopObjects.recolour(hsl(10, 2, 20), bands));
        assertEquals(hsl(30, 5, 40), GoopObjects.recolour(hsl(12, 4, 40), bands));
        // Hue 13 is outside narrow, so the catch-all band sets hue 1 and saturation 1 and keeps
        // the lightness.
        assertEquals(hsl(1, 1, 30), GoopObjects.recolour(hsl(13, 3, 30), bands));
        assertEquals(hsl(1, 1, 30), GoopObjects.recolour(hsl(11, 5, 30), bands));
        // Lightness 41 is one past narrow's range.
        assertEquals(hsl(1, 1, 41), GoopObjects.recolour(hsl(11, 3, 41), bands));
        assertEquals("no match", hsl(13, 3, 30), GoopObjects.recolour(hsl(13, 3, 30), new Band[] {narrow}));

        // light * percent / 100 + add, capped at 127.
        Band lift = new Band(0, 63, 0, 7, 0, 127, 5, 2, 150, 10);
        // 20 * 150 / 100 + 10 = 40; for lightness 100 the result is 160, capped to 127 on the next
        // line.
        assertEquals(hsl(5, 2, 40), GoopObjects.recolour(hsl(8, 3, 20), new Band[] {lift}));
        assertEquals(hsl(5, 2, 127), GoopObjects.recolour(hsl(8, 3, 100), new Band[] {lift}));
    }

    @Test
    public void coloursAreComparedOn16Bits() {
        // Hue 50 is above 32768, so a short holds it as a negative number.
        int violet = hsl(50, 5, 20);
        short stored = (short) violet;
        Band[] bands = {new Band(50, 50, 5, 5, 0, 127, 22, 7, 100, 0)};

        // The negative short must match the band's hue 50 once it is read as 16 bits.
        assertEquals(hsl(22, 7, 20), GoopObjects.recolour(stored, bands));
        Model m = model(violet);
        GoopObjects.remap(m, bands);
        assertEquals(hsl(22, 7, 20), colour(m, 0));
        // 8652 is an emerald-themed Sanctuary NPC: saturated colours turn hue 22, sat 6, light 95%.
        assertEquals(hsl(22, 6, 57), SanctuaryTheme.npcColour(8652, (short) hsl(40, 3, 60)));
    }

    private static int hsl(int h, int s, int l) {
        // Hue above 63, saturation above 7 or lightness above 127 would spill into the next field.
        return h << 10 | s << 7 | l;
    }

    private static Model model(int... colours) {
        Model m = new Model();
        m.numTriangles = colours.length;
        m.triangleColours = new short[colours.length];
        for (int f = 0; f < colours.length; f++) {
            m.triangleColours[f] = (short) colours[f];
        }
        return m;
    }

    private static int colour(Model m, int face) {
        // Masks to 16 bits so that colours with hue 32 or more come back positive.
        return m.triangleColours[face] & 0xFFFF;
    }
}
