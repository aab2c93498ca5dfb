/*
 * Defines the hand cannon and its shot as item overrides whose models depend on whether three
 * dedicated models exist in cache index 1. modelsPacked checks those models and caches the answer
 * once a check completes. apply calls it, then points the definition either at the dedicated
 * models or at fallback model ids with their own zoom, rotation and offsets.
 */
package com.bribevex.cache.def;

import com.bribevex.Client;

final class HandCannonItems {

    static final int HAND_CANNON = 15241;
    static final int HAND_CANNON_SHOT = 15243;

    static final int MODEL_CANNON = 48512;
    static final int MODEL_CANNON_WORN = 48465;
    static final int MODEL_SHOT = 48513;

    /**
     * Null until a check completes; after that it holds the result, so later calls skip the
     * decompression.
     */
    private static Boolean modelsPacked;

    private HandCannonItems() {
    }

    static boolean modelsPacked() {
        if (modelsPacked != null) {
            return modelsPacked.booleanValue();
        }
        try {
            // Returns false without caching when the client or index 1 is not yet available, so a
            // later call checks again.
            if (Client.instance == null || Client.instance.indices == null
                    || Client.instance.indices[1] == null) {
                return false;
            }
            // All three models must decode to non-empty data, or the whole set counts as absent.
            // Any exception during the check caches false.
            modelsPacked = present(MODEL_CANNON) && present(MODEL_CANNON_WORN) && present(MODEL_SHOT);
            if (!modelsPacked) {
                System.out.println("Hand cannon models " + MODEL_CANNON + "/" + MODEL_CANNON_WORN
                        + "/" + MODEL_SHOT + " are not in the cache - using the Rune crossbow and"
                        + " Cannonball models for now.");
            }
        } catch (Exception ignored) {
            modelsPacked = false;
        }
        return modelsPacked.booleanValue();
    }

    private static boolean present(int model) {
        byte[] data = Client.instance.indices[1].decompress(model);
        return data != null && data.length > 0;
    }

    /**
     * Any id other than HAND_CANNON gets the shot's fields, so only the two ids this class defines
     * should reach it. Note links, recolours, stack variants and ground actions are cleared first,
     * so none of the template item's values remain in them.
     */
    static void apply(ItemDefinition definition, int id) {
        boolean packed = modelsPacked();

        definition.noted_item_id = -1;
        definition.unnoted_item_id = -1;
        definition.modified_model_colors = null;
        definition.original_model_colors = null;
        definition.stack_variant_id = null;
        definition.stack_variant_size = null;
        definition.groundActions = null;
        definition.actions = new String[]{null, "Wield", null, null, "Drop"};

        if (id == HAND_CANNON) {
            definition.name = "Hand cannon";
            definition.stackable = false;
            definition.value = 1_000_000;

            if (packed) {
                definition.inventory_model = MODEL_CANNON;
                definition.equipped_model_male_1 = MODEL_CANNON_WORN;
                definition.equipped_model_female_1 = MODEL_CANNON_WORN;
                definition.modelZoom = 1340;
                definition.rotation_y = 450;
                definition.rotation_x = 260;
                definition.rotation_z = 0;
                definition.translate_x = 0;
                definition.translate_yz = 0;
            } else {
                definition.inventory_model = 16876;
                definition.equipped_model_male_1 = 16846;
                definition.equipped_model_female_1 = 42622;
                definition.modelZoom = 926;
                definition.rotation_y = 432;
                definition.rotation_x = 258;
                definition.rotation_z = 0;
                definition.translate_x = 0;
                definition.translate_yz = 3;
            }
            // The second worn slots are cleared so that only the single worn model set above
            // remains.
            definition.equipped_model_male_2 = -1;
            definition.equipped_model_female_2 = -1;
        } else {
            definition.name = "Hand cannon shot";
            definition.stackable = true;
            definition.value = 250;
            definition.equipped_model_male_1 = -1;
            definition.equipped_model_female_1 = -1;
            definition.equipped_model_male_2 = -1;
            definition.equipped_model_female_2 = -1;

            // Both branches use the same zoom, rotation and offsets; only the inventory model
            // differs.
            if (packed) {
                definition.inventory_model = MODEL_SHOT;
                definition.modelZoom = 1400;
                definition.rotation_y = 156;
                definition.rotation_x = 1852;
                definition.rotation_z = 0;
                definition.translate_x = 1;
                definition.translate_yz = 0;
            } else {
                definition.inventory_model = 2413;
                definition.modelZoom = 1400;
                definition.rotation_y = 156;
                definition.rotation_x = 1852;
                definition.rotation_z = 0;
                definition.translate_x = 1;
                definition.translate_yz = 0;
            }
        }
    }
}
