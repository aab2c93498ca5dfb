/*
 * Supplies Halloween item and NPC definitions as overrides on top of existing cache entries.
 * item(id) builds an Item record holding a template id, a display name, parallel source and target
 * colour lists, an action row, stackability and an optional worn model; itemTemplate reads the
 * template from it and applyItem copies the rest onto an ItemDefinition. NPCs work the same way:
 * npcTemplate chooses which existing NPC to start from, and applyNpc overwrites name, level,
 * models, recolours, scale, actions and size. Colours are packed by hsl, and tone keeps the
 * lightness of an original colour while replacing its hue and saturation. Fields these methods do
 * not write keep whatever the definition already held.
 */
package com.bribevex.cache.def;

final class HalloweenTable {

    /**
     * Item ids handled by item(). Ids 32735 to 32737 have no constant but fall in the fork range
     * between FORK_T1 and FORK_T5.
     */
    static final int TOKEN = 32733;
    static final int FORK_T1 = 32734;
    static final int FORK_T5 = 32738;
    static final int PET = 32739;
    static final int MASK = 32750;
    static final int TOP = 32751;
    static final int LEGS = 32752;
    static final int CAPE = 32753;
    static final int WHIP = 32754;
    static final int MAUL = 32755;
    static final int BOW = 32756;
    static final int STAFF = 32757;
    static final int TREAT_BAG = 32758;

    /**
     * FORK_WORN is written to both first worn slots of every fork tier, and FARMERS_FORK is the
     * item template those tiers start from.
     */
    static final int FORK_WORN = 495;
    static final int FARMERS_FORK = 1411;

    /**
     * Five-slot action rows shared by reference among several items, so a definition given one of
     * these holds the same array as every other item using it.
     */
    private static final String[] WEAR = {
            null, "Wear", null, null, "Destroy"
    };
    private static final String[] WIELD_DESTROY = {
            null, "Wield", null, null, "Destroy"
    };
    private static final String[] WIELD_DROP = {
            null, "Wield", null, null, "Drop"
    };

    /**
     * Source colours for the lantern recolour. Index i here is replaced by index i of MASK_TO or
     * BOSS_LANTERN_TO, so all three arrays must stay eight long and in the same order. They are
     * also spliced into several NPC recolour lists by join.
     */
    static final int[] LANTERN_FROM = {
            2700, 4550, 6959, 6963, 7081, 7083, 10266, 21539
    };
    /**
     * Packed targets for the mask. For example, hsl(22, 7, 30) is 22 << 10 | 7 << 7 | 30 = 22528 +
     * 896 + 30 = 23454. tone(6963, 5, 7, 2) takes the source lightness 6963 & 127 = 51, adds 2 and
     * packs hsl(5, 7, 53).
     */
    static final int[] MASK_TO = {
            hsl(22, 7, 30),
            hsl(22, 7, 70),
            tone(6959, 5, 7, 0),
            tone(6963, 5, 7, 2),
            tone(7081, 4, 7, 0),
            tone(7083, 4, 7, 0),
            hsl(22, 7, 60),
            hsl(50, 5, 30)
    };
    /**
     * A lighter variant of MASK_TO, used by the pet item and by NPCs 8615 and 8617. It has the
     * same length and order as LANTERN_FROM.
     */
    static final int[] BOSS_LANTERN_TO = {
            hsl(22, 7, 40),
            hsl(22, 7, 78),
            tone(6959, 5, 7, 4),
            tone(6963, 6, 7, 6),
            tone(7081, 5, 7, 2),
            tone(7083, 5, 7, 2),
            hsl(22, 7, 70),
            hsl(22, 6, 30)
    };
    /**
     * Five source colours that NPCs 8612, 8615 and 8617 place ahead of LANTERN_FROM, each paired
     * with a five-entry target block written inline at the use site.
     */
    private static final int[] ANKOU_FROM = {
            20715, 27955, 22488, 29113, 6364
    };

    /**
     * Shared action row for the hostile NPCs. It is assigned by reference, so every NPC given it
     * holds the same array.
     */
    private static final String[] ATTACK = {
            null, "Attack", null, null, null
    };

    private HalloweenTable() {
    }

    /**
     * Packs hue into bits 10 and up, saturation into bits 7 to 9 and lightness into bits 0 to 6.
     * Only lightness is clamped, to 2..126, and s is not masked, so it must stay within 0..7 to
     * keep clear of the hue bits. Example: hsl(50, 5, 200) clamps 200 to 126 and gives 51200 + 640
     * + 126 = 51966.
     */
    static int hsl(int h, int s, int lightness) {
        return (h << 10) | (s << 7) | Math.max(2, Math.min(126, lightness));
    }

    /**
     * Keeps the lightness of an existing packed colour (its low seven bits), shifts it by
     * lightnessDelta and repacks it with a new hue and saturation. The sum goes through the clamp
     * in hsl. For tone(6464, 5, 7, -2), 6464 & 127 = 64, giving lightness 62.
     */
    static int tone(int colour, int h, int s, int lightnessDelta) {
        return hsl(h, s, (colour & 127) + lightnessDelta);
    }

    /**
     * Builds a new Item on every call, so inline colour lists are fresh while the static tables
     * are shared. Unknown ids return null, which itemTemplate and applyItem treat as not handled.
     */
    static Item item(int id) {
        switch (id) {
            case TOKEN:
                return new Item(4278, "Lansanor Halloween token",
                        new int[]{6464, 25129},
                        new int[]{tone(6464, 5, 7, -2), tone(25129, 50, 6, -4)},
                        new String[]{null, null, null, null, "Destroy"}, true, -1);
            case FORK_T1:
            case 32735:
            case 32736:
            case 32737:
            case FORK_T5: {
                // Maps the five consecutive fork ids to tiers 1..5 and indexes the colour table
                // with tier - 1. For id 32736 this gives tier 3 and the name Harvest pitchfork
                // (T3).
                int tier = id - FORK_T1 + 1;
                // One row of two targets per tier, matching the two source colours 61 and 7073
                // passed below.
                int[][] to = {
                        {hsl(0, 0, 45), hsl(6, 3, 26)},
                        {hsl(0, 0, 74), hsl(5, 7, 44)},
                        {hsl(8, 7, 78), hsl(50, 4, 24)},
                        {hsl(42, 2, 90), hsl(50, 6, 34)},
                        {hsl(22, 7, 72), hsl(5, 7, 50)}
                };
                return new Item(FARMERS_FORK, "Harvest pitchfork (T" + tier + ")",
                        new int[]{61, 7073}, to[tier - 1],
                        WIELD_DESTROY, false, FORK_WORN);
            }
            case PET:
                // The pet reuses the mask's template and LANTERN_FROM sources but takes the
                // lighter BOSS_LANTERN_TO targets.
                return new Item(9920, "Lil' Lantern", LANTERN_FROM, BOSS_LANTERN_TO,
                        new String[]{null, null, null, null, "Drop"}, false, -1);
            case MASK:
                return new Item(9920, "Harvest lantern mask", LANTERN_FROM, MASK_TO,
                        WEAR, false, -1);
            case TOP:
                return new Item(7592, "Harvest scarecrow top",
                        new int[]{12, 7331, 14228},
                        new int[]{hsl(5, 6, 38), hsl(50, 5, 28), tone(14228, 9, 5, 30)},
                        WEAR, false, -1);
            case LEGS:
                return new Item(7593, "Harvest scarecrow trousers",
                        new int[]{12, 7331, 14228},
                        new int[]{hsl(50, 5, 26), hsl(0, 0, 12), hsl(5, 7, 44)},
                        WEAR, false, -1);
            case CAPE:
                return new Item(1019, "Harvest moon cape",
                        new int[]{7700, 926, 11200, 6032},
                        new int[]{hsl(5, 7, 46), hsl(5, 7, 38), hsl(50, 6, 26), hsl(50, 5, 18)},
                        WEAR, false, -1);
            case WHIP:
                return new Item(4151, "Hexed whip",
                        new int[]{528, 16},
                        new int[]{hsl(5, 7, 36), hsl(50, 5, 20)},
                        WIELD_DROP, false, -1);
            case MAUL:
                return new Item(4153, "Gourdsplitter maul",
                        new int[]{10287, 10295, 8361, 8481},
                        new int[]{hsl(5, 7, 44), hsl(6, 7, 52), hsl(50, 4, 28), hsl(50, 4, 22)},
                        WIELD_DROP, false, -1);
            case BOW:
                return new Item(861, "Moonlit shortbow",
                        new int[]{6674, 61},
                        new int[]{hsl(50, 5, 30), hsl(8, 7, 70)},
                        WIELD_DROP, false, -1);
            case STAFF:
                return new Item(4675, "Wailing staff",
                        new int[]{55180, 28},
                        new int[]{hsl(5, 7, 30), hsl(50, 6, 44)},
                        WIELD_DROP, false, -1);
            case TREAT_BAG:
                return new Item(22521, "Goop-o'-Lantern treat bag",
                        new int[]{6430, 7223, 7467, 6798},
                        new int[]{hsl(5, 7, 40), hsl(50, 6, 40), hsl(50, 6, 30), hsl(0, 0, 12)},
                        new String[]{"Open", null, null, null, "Destroy"}, true, -1);
            default:
                return null;
        }
    }

    /**
     * Returns the cache item this id is built from, or -1 when item() does not know the id. It
     * builds a whole Item just to read one field.
     */
    static int itemTemplate(int id) {
        Item item = item(id);
        return item == null ? -1 : item.template;
    }

    /**
     * Overwrites name, recolour lists, actions and stackability, and clears both stack-variant
     * arrays. An unknown id returns false and leaves d untouched. Worn models are replaced only
     * when worn is not -1, which here holds only for the fork tiers, so every other item keeps the
     * template's worn models.
     */
    static boolean applyItem(ItemDefinition d, int id) {
        Item entry = item(id);
        if (entry == null) {
            return false;
        }

        d.name = entry.name;
        d.modified_model_colors = entry.from;
        d.original_model_colors = entry.to;
        d.actions = entry.actions;
        d.stackable = entry.stackable;
        d.stack_variant_id = null;
        d.stack_variant_size = null;
        if (entry.worn != -1) {
            d.equipped_model_male_1 = entry.worn;
            d.equipped_model_female_1 = entry.worn;
            d.equipped_model_male_2 = -1;
            d.equipped_model_female_2 = -1;
        }
        return true;
    }

    /**
     * Chooses the existing NPC each Halloween NPC starts from. These nine ids are the same ones
     * applyNpc handles, and any other id gives -1.
     */
    static int npcTemplate(int id) {
        switch (id) {
            case 8611:
            case 8610: return 3086;
            case 8612:
            case 8617:
            case 8615: return 2514;
            case 8613: return 6594;
            case 8614: return 412;
            case 8616:
            case 8618: return 437;
            default: return -1;
        }
    }

    /**
     * Concatenates two arrays into a new one, first then second. Colour i of recolourOriginal
     * pairs with colour i of recolourTarget, so originals and targets must be joined in the same
     * order and with matching lengths.
     */
    private static int[] join(int[] first, int[] second) {
        int[] out = new int[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    static boolean applyNpc(NpcDefinition npc, int id) {
        switch (id) {
            case 8610:
                npc.name = "Old Hob";
                npc.combatLevel = 0;
                // No modelId is written here, so this NPC keeps the template's models and only the
                // six listed colours change.
                npc.recolourOriginal = new int[]{8741, 25238, 906, 908, 9096, 43072};
                npc.recolourTarget = new int[]{
                        hsl(5, 6, 38), hsl(50, 4, 26), hsl(50, 4, 22),
                        hsl(50, 4, 24), hsl(50, 3, 30), hsl(0, 0, 20)};
                npc.actions = new String[]{"Talk-to", null, "Harvest", null, null};
                npc.size = 1;
                return true;
            case 8611:
                npc.name = "Patch scarecrow";
                npc.combatLevel = 32;
                npc.modelId = new int[]{19177, 292, 151, 176, 274, 185, 495};
                // Eight inline colours followed by the eight lantern colours, sixteen in all. They
                // are matched by eight inline targets followed by MASK_TO.
                npc.recolourOriginal = join(new int[]{4550, 8741, 25238, 906, 908, 9096, 4626, 43072},
                        LANTERN_FROM);
                npc.recolourTarget = join(new int[]{
                        hsl(9, 5, 58), hsl(9, 4, 44), hsl(50, 5, 28), hsl(50, 5, 22),
                        hsl(50, 5, 24), hsl(9, 5, 36), hsl(0, 0, 14), hsl(9, 5, 50)},
                        MASK_TO);
                npc.actions = ATTACK;
                npc.size = 1;
                return true;
            case 8612:
                npc.name = "Hollow wraith";
                npc.combatLevel = 88;
                npc.modelId = new int[]{16016, 16017, 19177};
                // The five ANKOU_FROM colours plus the eight lantern colours make thirteen
                // entries, paired with five inline targets plus MASK_TO.
                npc.recolourOriginal = join(ANKOU_FROM, LANTERN_FROM);
                npc.recolourTarget = join(new int[]{
                        hsl(50, 2, 64), hsl(50, 6, 22), hsl(22, 7, 60), hsl(0, 0, 8),
                        hsl(50, 4, 30)}, MASK_TO);
                npc.actions = ATTACK;
                npc.size = 1;
                return true;
            case 8613:
                npc.name = "Rotroot treant";
                npc.combatLevel = 165;
                npc.recolourOriginal = new int[]{16796, 16920, 7326, 7333, 7349,
                        6315, 6319, 6439, 14748, 2838, 2590, 9552, 9556};
                // The tone entries keep each source colour's own lightness, shifted by the delta,
                // while moving it to the new hue and saturation. Both lists hold thirteen entries.
                npc.recolourTarget = new int[]{
                        hsl(5, 7, 40), hsl(6, 7, 48),
                        tone(7326, 50, 4, -4), tone(7333, 50, 4, -4), tone(7349, 50, 4, -4),
                        tone(6315, 50, 3, -8), tone(6319, 50, 3, -8), tone(6439, 50, 3, -8),
                        hsl(22, 6, 36), hsl(22, 7, 62), hsl(22, 7, 56),
                        tone(9552, 5, 6, 0), tone(9556, 5, 6, 0)};
                npc.actions = ATTACK;
                npc.size = 2;
                return true;
            case 8614:
                npc.name = "Goopgoyle";
                npc.combatLevel = 260;
                npc.recolourOriginal = new int[]{43047, 43059, 43072, 43111, 61, 960};
                npc.recolourTarget = new int[]{
                        tone(43047, 5, 6, 0), tone(43059, 5, 6, 2), tone(43072, 5, 6, 4),
                        tone(43111, 6, 6, 6), hsl(22, 7, 70), hsl(22, 7, 74)};
                // Scales relative to the values already in the definition, using integer division,
                // so a scale of 128 becomes 115. Applying this twice would shrink the NPC again.
                npc.scaleXZ = npc.scaleXZ * 90 / 100;
                npc.scaleY = npc.scaleY * 90 / 100;
                npc.actions = ATTACK;
                npc.size = 2;
                return true;
            case 8615:
                npc.name = "Goop-o'-Lantern";
                npc.combatLevel = 666;
                npc.modelId = new int[]{16016, 16017, 19177, 495};
                // The thirteen ankou and lantern colours plus 61 make fourteen entries, mirrored
                // by the targets joined in the same order.
                npc.recolourOriginal = join(join(ANKOU_FROM, LANTERN_FROM), new int[]{61});
                npc.recolourTarget = join(join(new int[]{
                        hsl(50, 3, 46), hsl(0, 0, 6), hsl(22, 7, 62), hsl(0, 0, 4),
                        hsl(50, 5, 20)}, BOSS_LANTERN_TO), new int[]{hsl(22, 7, 70)});
                // Absolute scales here, unlike the relative 90 percent used for 8614, so the value
                // already in the definition is discarded.
                npc.scaleXZ = 320;
                npc.scaleY = 320;
                npc.actions = ATTACK;
                npc.size = 3;
                return true;
            case 8616:
                npc.name = "Goop sprout";
                npc.combatLevel = 15;
                npc.modelId = new int[]{2591};
                npc.recolourOriginal = new int[]{6075, 22428};
                npc.recolourTarget = new int[]{hsl(22, 6, 34), hsl(50, 6, 40)};
                npc.scaleXZ = 200;
                npc.scaleY = 200;
                npc.standAnim = -1;
                npc.walkAnim = -1;
                npc.actions = ATTACK;
                npc.size = 1;
                return true;
            case 8617:
                npc.name = "Lil' Lantern";
                npc.combatLevel = 0;
                npc.modelId = new int[]{16016, 16017, 19177, 495};
                npc.recolourOriginal = join(join(ANKOU_FROM, LANTERN_FROM), new int[]{61});
                npc.recolourTarget = join(join(new int[]{
                        hsl(50, 3, 46), hsl(0, 0, 6), hsl(22, 7, 62), hsl(0, 0, 4),
                        hsl(50, 5, 20)}, BOSS_LANTERN_TO), new int[]{hsl(22, 7, 70)});
                // Same models and colours as 8615 at a much smaller absolute scale, with a row of
                // five null actions.
                npc.scaleXZ = 48;
                npc.scaleY = 48;
                npc.actions = new String[]{null, null, null, null, null};
                npc.size = 1;
                return true;
            case 8618:
                npc.name = "Ripe goop pumpkin";
                npc.combatLevel = 0;
                npc.modelId = new int[]{2591};
                npc.recolourOriginal = new int[]{6075, 22428};
                npc.recolourTarget = new int[]{hsl(5, 7, 54), hsl(50, 7, 38)};
                npc.scaleXZ = 300;
                npc.scaleY = 300;
                npc.standAnim = -1;
                npc.walkAnim = -1;
                npc.actions = new String[]{"Smash", null, null, null, null};
                npc.size = 1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Immutable record of one item override. from and to are parallel colour lists, template is
     * the cache item to start from, and a worn of -1 leaves the template's worn models as they
     * are.
     */
    static final class Item {

        final int template;
        final String name;
        final int[] from;
        final int[] to;
        final String[] actions;
        final boolean stackable;
        final int worn;

        Item(int template, String name, int[] from, int[] to, String[] actions, boolean stackable, int worn) {
            this.template = template;
            this.name = name;
            this.from = from;
            this.to = to;
            this.actions = actions;
            this.stackable = stackable;
            this.worn = worn;
        }
    }
}
