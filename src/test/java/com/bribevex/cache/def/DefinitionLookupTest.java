/*
 * Checks that the ItemDefinition, NpcDefinition and ObjectDefinition lookups build custom records
 * from the project's tables, and that each table's template and apply agree on which ids they own.
 * The item, NPC and object tests go through the real lookup caches. The screen test draws through
 * fonts that record strings instead of pixels. The agreement test applies onto fresh records made
 * by reflection, so nothing it builds enters the caches.
 */
package com.bribevex.cache.def;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bribevex.graphics.RSFont;
import com.bribevex.lansanor.LansanorCastleNpcs;
import com.bribevex.lansanor.SanctuaryTheme;
import com.bribevex.lansanor.WellFx;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.UiDriver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.junit.Test;

/** Custom items, NPCs and objects built by the definition lookups from the project's tables. */
public class DefinitionLookupTest {

    /**
     * Used both for the lookup and as the only item id in the shop message.
     */
    static final int HEXED_WHIP = 32754;

    @Test
    public void halloweenItemTakesItsTableNameAndRecolours() {
        ItemDefinition d = ItemDefinition.lookup(HEXED_WHIP);

        assertEquals(HEXED_WHIP, d.id);
        assertEquals("Hexed whip", d.name);
        // The two colour arrays pair up by index: entry 0 of each for the first recolour, entry 1
        // for the second.
        assertArrayEquals(new int[] {528, 16}, d.modified_model_colors);
        assertArrayEquals(new int[] {HalloweenTable.hsl(5, 7, 36), HalloweenTable.hsl(50, 5, 20)},
                d.original_model_colors);
        // The wield option sits at index 1 of the actions.
        assertEquals("Wield", d.actions[1]);
    }

    @Test
    public void customItemNameShowsInAScreen() {
        // Fonts that keep what the screens draw; without a host they draw no pixels anyway.
        List<String> drawn = new ArrayList<>();
        RSFont[] fonts = new RSFont[4];
        for (int face = 0; face < 4; face++) {
            // An anonymous subclass that records each drawn string instead of drawing it.
            fonts[face] = new RSFont(face) {
                @Override
                public void drawBasicString(String s, int x, int y) {
                    drawn.add(s);
                }
            };
        }
        // The four recording fonts are passed in face order 0 to 3.
        Text.init(fonts[0], fonts[1], fonts[2], fonts[3]);
        UiDriver ui = new UiDriver();

        // The skilling points shop, open on its shop tab, selling the whip (its name is not sent).
        ui.send(21, 1, new UiDriver.Msg().u16(1).u8(1).u8(1).u8(0).str("").str("").u16(0).u8(0)
                .u16(0).u16(0).u16(0).u16(500).u16(0).u16(0).u8(0).u16(0).str("").str("")
                .u8(1).u16(HEXED_WHIP).u16(1).u16(250).str(""));
        // One frame draws the shop through Text and the recording fonts.
        ui.frame();

        assertTrue(drawn.toString(), drawn.contains("Hexed whip"));
    }

    @Test
    public void npcIsBuiltOnItsTemplateAndScaledForPetsOnce() {
        // Lil' Lantern: HalloweenTable's template and apply, then BigPets' 150%.
        NpcDefinition d = NpcDefinition.lookup(8617);

        assertEquals(8617, d.id);
        assertEquals(8617L, d.interfaceType);
        assertEquals("Lil' Lantern", d.name);
        assertArrayEquals(new int[] {16016, 16017, 19177, 495}, d.modelId);
        // 48 * 150 / 100 = 72, the template's scale of 48 raised by half.
        assertEquals(48 * 150 / 100, d.scaleXZ);
        assertEquals(48 * 150 / 100, d.scaleY);

        NpcDefinition again = NpcDefinition.lookup(8617);
        // The second lookup returns the cached object, still at 72, so the 150% is not applied
        // again; a second pass would give 108.
        assertSame(d, again);
        assertEquals(72, again.scaleXZ);
    }

    @Test
    public void objectsAreBuiltThroughFxApplyAndSanctuaryTheme() {
        ObjectDefinition well = ObjectDefinition.lookup(WellFx.OBJECT);
        assertEquals(WellFx.OBJECT, well.id);
        assertArrayEquals(new int[] {WellFx.MODEL}, well.modelIds);
        // The well's settings come from WellFx's apply: ambient lighting 20, no animation and no
        // children.
        assertEquals(20, well.ambientLighting);
        assertEquals(-1, well.animation);
        assertNull(well.childrenIDs);

        // Option-less scenery in the Grand Courtyard becomes a themed variant of itself.
        int variant = SanctuaryTheme.object(1234, 2400, 4420, 0);
        // Themed ids start at VARIANT_BASE and map back to the object they are built from, here
        // 1234.
        assertTrue(variant >= SanctuaryTheme.VARIANT_BASE);
        assertEquals(1234, SanctuaryTheme.template(variant));
        ObjectDefinition themed = ObjectDefinition.lookup(variant);
        assertEquals(variant, themed.id);
        // The themed variant carries empty recolour arrays.
        assertEquals(0, themed.modifiedModelColors.length);
        assertEquals(0, themed.originalModelColors.length);
    }

    @Test
    public void templateAndApplyCoverTheSameIds() {
        // Item tables are checked over ids 30000 to 33000 and NPC tables over 8200 to 8800, both
        // inclusive.
        agree("WorldBossItems", 30000, 33000, WorldBossItems::template,
                id -> WorldBossItems.apply(item(), id));
        agree("StoreItemsTable", 30000, 33000, StoreItemsTable::itemTemplate,
                id -> StoreItemsTable.applyItem(item(), id));
        agree("SanctuaryItems", 30000, 33000, SanctuaryItems::itemTemplate,
                id -> SanctuaryItems.applyItem(item(), id));
        agree("Update114Table items", 30000, 33000, Update114Table::itemTemplate,
                id -> Update114Table.applyItem(item(), id));
        agree("HalloweenTable items", 30000, 33000, HalloweenTable::itemTemplate,
                id -> HalloweenTable.applyItem(item(), id));

        agree("TobNpcs", 8200, 8800, TobNpcs::template, id -> TobNpcs.apply(npc(), id));
        agree("RedemptionNpcs", 8200, 8800, RedemptionNpcs::template,
                id -> RedemptionNpcs.apply(npc(), id));
        agree("WorldBossNpcs", 8200, 8800, WorldBossNpcs::template,
                id -> WorldBossNpcs.apply(npc(), id));
        agree("JadCapesTable", 8200, 8800, JadCapesTable::npcTemplate,
                id -> JadCapesTable.applyNpc(npc(), id));
        agree("Update114Table NPCs", 8200, 8800, Update114Table::npcTemplate,
                id -> Update114Table.applyNpc(npc(), id));
        agree("HalloweenTable NPCs", 8200, 8800, HalloweenTable::npcTemplate,
                id -> HalloweenTable.applyNpc(npc(), id));
        agree("LowBossPets", 8200, 8800, LowBossPets::template, id -> LowBossPets.apply(npc(), id));
        agree("LansanorCastleNpcs", 8200, 8800, LansanorCastleNpcs::template,
                id -> LansanorCastleNpcs.apply(npc(), id));
    }

    /**
     * For each id in from..to inclusive, a template of 0 or more must go with apply returning
     * true, and a negative template with false; a failure names the table and the id.
     */
    private static void agree(String table, int from, int to, IntUnaryOperator template,
            IntPredicate apply) {
        for (int id = from; id <= to; id++) {
            assertEquals(table + " " + id, template.applyAsInt(id) >= 0, apply.test(id));
        }
    }

    /** A blank record to apply onto, kept out of the lookup caches. */
    private static ItemDefinition item() {
        return blank(ItemDefinition.class);
    }

    /**
     * A blank NPC record, made the same way as item().
     */
    private static NpcDefinition npc() {
        return blank(NpcDefinition.class);
    }

    /**
     * Calls the no-argument constructor even when it is not public; any reflection failure becomes
     * a test failure.
     */
    private static <T> T blank(Class<T> type) {
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
