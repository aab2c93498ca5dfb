package com.bribevex.lansanor;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.util.Set;
import java.util.TreeSet;

/**
 * Loads Gloria's optional replacement models and decides, check by check,
 * whether this client may use them.
 *
 * There are two independent slots:
 *
 *  - {@link #WORLD_MODEL} replaces Gloria's body while she is drawn in the
 *    game world (only used at stage 9).
 *  - {@link #HEAD_MODEL} replaces her chat head.
 *
 * A slot is accepted only if the file exists AND is a valid model AND is
 * rigged ({@code vertexVSkin}) AND every vertex label it uses is in Gloria's
 * rig, covering enough of that rig. Failing any check means the regular
 * censored look is used.
 *
 * The result is cached per slot, so each slot is checked once.
 */
public final class GloriaCustomModel {
    private GloriaCustomModel() {}

    /** Model id of the world (body) slot. */
    public static final int WORLD_MODEL = 71420;
    /** Model id of the chat head slot. */
    public static final int HEAD_MODEL = 71421;

    /** Reserved model ids 71420-71439; the last one is a scratch slot. */
    public static final int SCRATCH_MODEL = 71439;
    public static final int FIRST_RESERVED = 71420;
    public static final int LAST_RESERVED = 71439;

    // Acceptance criteria.
    public static final int MAX_VERTICES = 3500;
    public static final int MAX_FACES = 1800;
    public static final int WORLD_MAX_XZ = 128;
    public static final int WORLD_MIN_Y = -320;   // feet near 0, head above them (negative y)
    public static final int WORLD_MAX_Y = 32;
    public static final int WORLD_MIN_HEIGHT = 100;
    public static final int HEAD_MAX_XYZ = 200;
    public static final int MIN_COVERAGE_PERCENT = 50;

    /**
     * Outside the stage keys 258305..258313, so isStageKey is false for it and undress leaves the
     * custom model's colours alone.
     */
    public static final int CUSTOM_KEY = 258320;

    // Check result per slot.
    static final int UNCHECKED = 0, OK = 1, MISSING = 2, REJECTED = 3;
    /**
     * UNCHECKED means the slot is checked on its next query. checkSlot can return without changing
     * it, so the check is retried.
     */
    private static int worldStatus = UNCHECKED;
    private static int headStatus = UNCHECKED;
    private static String worldReason;   // why it was rejected or missing
    private static String headReason;

    private static NpcDefinition worldDef;
    private static Model headModel;

    /** Whether the world model may be used right now. Checks it once. */
    public static synchronized boolean worldReady() {
        if (worldStatus == UNCHECKED) checkSlot(false);
        return worldStatus == OK;
    }

    public static synchronized boolean headReady() {
        if (headStatus == UNCHECKED) checkSlot(true);
        return headStatus == OK;
    }

    /** Why a slot was rejected or missing, or {@code null} while it is unchecked or OK. */
    public static synchronized String reason(boolean head) {
        return head ? headReason : worldReason;
    }

    /** A variant of Gloria's definition that draws the custom world model, untinted. */
    public static synchronized NpcDefinition worldDefinition() {
        if (worldDef == null) {
            // Built once and cached. A later rejection does not clear it; worldReady decides
            // whether it is used.
            worldDef = NpcDefinition.lookup(GloriaGag.GLORIA).variant(CUSTOM_KEY);
            worldDef.modelId = new int[] {WORLD_MODEL};
            worldDef.recolourOriginal = null;   // do not tint the custom model
            worldDef.recolourTarget = null;
        }
        return worldDef;
    }

    /** The chat-head model, or {@code null} if it is not usable. */
    public static synchronized Model headModel() {
        // Readiness comes first, so a missing or rejected head is never built.
        if (!headReady()) return null;
        if (headModel == null) {
            // Building can throw on a corrupt model: reject it instead of
            // crashing mid-paint.
            try {
                headModel = Model.getModel(HEAD_MODEL);
            } catch (RuntimeException e) {
                reject(true, "could not be built: " + e);
                return null;
            }
            // A null build is rejected like a throwing one, so later calls return null without
            // trying again.
            if (headModel == null) reject(true, "could not be built");
        }
        return headModel;
    }

    /** The world model threw while drawn: reject it, so later frames use the censored look. */
    public static synchronized void worldFailed(Throwable t) {
        reject(false, "failed while drawn: " + t);
    }

    private static void reject(boolean head, String why) {
        if (head) {
            // Rejection happens only once per slot: the first reason is kept and logged, and later
            // failures are ignored.
            if (headStatus == REJECTED) return;
            headStatus = REJECTED;
            headReason = why;
            // Only the head slot holds a built model. The world slot keeps its cached definition.
            headModel = null;   // drop any built model
            log(HEAD_MODEL, why);
        } else {
            if (worldStatus == REJECTED) return;
            worldStatus = REJECTED;
            worldReason = why;
            log(WORLD_MODEL, why);
        }
    }

    private static void log(int id, String why) {
        // Logged once per slot, with the reason.
        System.out.println("[Lansanor] Gloria custom model lansanor-models/" + id + ".dat "
                + why + " - using the censored look");
    }

    private static void checkSlot(boolean head) {
        // The rig the model has to match: the labels of Gloria's head models
        // for the head slot, of her body models for the world slot.
        NpcDefinition g = NpcDefinition.lookup(GloriaGag.GLORIA);
        Set<Integer> rig = rigLabels(head ? g.additionalModels : g.modelId);
        // Status stays UNCHECKED here, so an unloaded or empty rig never counts as missing or
        // rejected.
        if (rig == null) return;   // rig not loaded yet; retry next time

        int id = head ? HEAD_MODEL : WORLD_MODEL;
        byte[] data = CustomModels.load(id);
        // A missing file is MISSING, not REJECTED, so reject() is not called and nothing else logs
        // it.
        if (data == null) {
            if (head) {
                headStatus = MISSING;
                headReason = "no file";
            } else {
                worldStatus = MISSING;
                worldReason = "no file";
            }
            // Only the world slot reports a missing file.
            if (!head) System.out.println("[Lansanor] Gloria custom model: no lansanor-models/"
                    + id + ".dat in this client - the censored look is used");
            return;
        }
        String why = check(data, id, rig, head);
        if (why == null) {
            if (head) {
                headStatus = OK;
                headReason = null;
            } else {
                worldStatus = OK;
                worldReason = null;
            }
        } else {
            Model.method461(id);
            reject(head, "rejected: " + why);
        }
    }

    /**
     * Decide whether {@code data} is a model this client may use. Returns the
     * reason to reject it, or {@code null} if it passes. An accepted model is
     * left loaded at {@code slot}.
     */
    public static String check(byte[] data, int slot, Set<Integer> rig, boolean head) {
        if (data == null) return "no data";
        // Files shorter than 18 bytes are turned away before any decoding.
        if (data.length < 18) return "corrupt (only " + data.length + " bytes)";
        try {
            // The data is loaded into the slot before it is checked, because the checks need the
            // decoded Model.
            Model.method460(data, slot);
            Model m = Model.getModel(slot);
            if (m == null) return "corrupt (not a model file)";
            String why = checkModel(m, rig, head);
            // A rejected model must not stay loaded in the slot.
            if (why != null) Model.method461(slot);
            return why;
        } catch (Throwable t) {
            // A malformed model can throw anywhere while it is decoded; it
            // is rejected rather than let the error escape.
            try { Model.method461(slot); } catch (Throwable ignored) {}
            // This catches Throwable, including Errors, so even a failed decode only returns a
            // reason.
            return "corrupt (" + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : "") + ")";
        }
    }

    /** Run every criterion against a decoded model. */
    public static String checkModel(Model m, Set<Integer> rig, boolean head) {
        // The order matters: counts first, then the array null checks, then face indices. Each
        // later step indexes arrays that the earlier steps vouched for.
        if (m.numVertices <= 0 || m.numTriangles <= 0) return "empty model";
        if (m.numVertices > MAX_VERTICES) {
            return m.numVertices + " vertices (at most " + MAX_VERTICES + ")";
        }
        if (m.numTriangles > MAX_FACES) {
            return m.numTriangles + " faces (at most " + MAX_FACES + ")";
        }
        // Reject missing arrays and any face pointing at a vertex that does
        // not exist.
        if (m.vertexX == null || m.vertexY == null || m.vertexZ == null
                || m.facePointA == null || m.facePointB == null || m.facePointC == null
                || m.triangleColours == null) {
            return "corrupt (missing vertex / face data)";
        }
        // A face index outside 0..numVertices-1 would be out of bounds for the vertex arrays when
        // the model is drawn.
        for (int f = 0; f < m.numTriangles; f++) {
            int a = m.facePointA[f], b = m.facePointB[f], c = m.facePointC[f];
            if (a < 0 || b < 0 || c < 0
                    || a >= m.numVertices || b >= m.numVertices || c >= m.numVertices) {
                return "corrupt (face " + f + " points at a vertex that does not exist)";
            }
        }
        if (m.vertexVSkin == null) {
            return "no vertex labels - it is not rigged to Gloria's skeleton, "
                    + "so her animations can't move it";
        }
        // Every label the model uses must be in the rig.
        Set<Integer> used = labels(m);
        Set<Integer> foreign = new TreeSet<>(used);
        // Any label outside the rig rejects the model, whatever the coverage.
        foreign.removeAll(rig);
        if (!foreign.isEmpty()) {
            return "vertex labels " + foreign + " are not in Gloria's "
                    + (head ? "head " : "") + "rig " + rig;
        }
        // And the model must use at least MIN_COVERAGE_PERCENT of the rig's labels.
        Set<Integer> covered = new TreeSet<>(rig);
        covered.retainAll(used);
        // Compared in integers without division. With a rig of 10 labels, 5 covered gives 500 <
        // 500, which passes; 4 covered gives 400 < 500, which is rejected.
        if (covered.size() * 100 < rig.size() * MIN_COVERAGE_PERCENT) {
            return "uses only " + covered.size() + " of the " + rig.size()
                    + " labels of Gloria's " + (head ? "head " : "") + "rig (at least "
                    + MIN_COVERAGE_PERCENT + "%) - not rigged like her";
        }
        // Bounding box checks.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int v = 0; v < m.numVertices; v++) {
            minX = Math.min(minX, m.vertexX[v]);
            maxX = Math.max(maxX, m.vertexX[v]);
            minY = Math.min(minY, m.vertexY[v]);
            maxY = Math.max(maxY, m.vertexY[v]);
            minZ = Math.min(minZ, m.vertexZ[v]);
            maxZ = Math.max(maxZ, m.vertexZ[v]);
        }
        if (head) {
            // Every vertex within HEAD_MAX_XYZ of the centre on each axis.
            int ext = Math.max(Math.max(Math.abs(minX), Math.abs(maxX)),
                    Math.max(Math.max(Math.abs(minY), Math.abs(maxY)),
                             Math.max(Math.abs(minZ), Math.abs(maxZ))));
            if (ext > HEAD_MAX_XYZ) {
                return "too big for a chat head (a vertex " + ext
                        + " units from the centre, at most " + HEAD_MAX_XYZ + ")";
            }
        } else {
            if (Math.max(Math.abs(minX), Math.abs(maxX)) > WORLD_MAX_XZ
                    || Math.max(Math.abs(minZ), Math.abs(maxZ)) > WORLD_MAX_XZ) {
                return "too wide (x " + minX + ".." + maxX + ", z " + minZ + ".."
                        + maxZ + "; at most +-" + WORLD_MAX_XZ + ")";
            }
            // Up is negative y, so the accepted range is -320..32.
            if (minY < WORLD_MIN_Y || maxY > WORLD_MAX_Y) {
                return "wrong height or upside down (y " + minY + ".." + maxY
                        + "; must be within " + WORLD_MIN_Y + ".." + WORLD_MAX_Y
                        + ", feet near 0, head at about -200)";
            }
            // For example, y from -204 to 0 is 204 units tall and passes. Anything under 100 is
            // rejected.
            if (maxY - minY < WORLD_MIN_HEIGHT) {
                return "too small (" + (maxY - minY) + " units tall; Gloria is about 204)";
            }
        }
        return null;
    }

    /** Every vertex label a model uses. Empty if it has none. */
    public static Set<Integer> labels(Model m) {
        Set<Integer> s = new TreeSet<>();
        if (m.vertexVSkin != null) {
            // Bounded by both lengths, so a short label array yields fewer labels instead of
            // throwing.
            for (int v = 0; v < m.numVertices && v < m.vertexVSkin.length; v++) {
                s.add(m.vertexVSkin[v]);
            }
        }
        return s;
    }

    /**
     * Every vertex label Gloria's models carry, gathered from the given parts.
     * Returns {@code null} until EVERY part is cached, if a part fails to
     * load, or if they carry none.
     */
    public static Set<Integer> rigLabels(int[] parts) {
        if (parts == null || parts.length == 0) return null;
        Set<Integer> s = new TreeSet<>();
        try {
            for (int id : parts) {
                // Models that are not yet cached return null, which leaves the slot unchecked
                // until a later call instead of rejecting it.
                if (!Model.isCached(id)) return null;
                Model p = Model.getModel(id);
                if (p == null) return null;
                s.addAll(labels(p));
            }
        } catch (RuntimeException e) {
            return null;
        }
        // An empty rig is treated like an unloaded one, so the slot is retried rather than
        // rejected.
        return s.isEmpty() ? null : s;
    }

    /**
     * Only this class's state is cleared; the next query runs the slot checks again.
     */
    public static synchronized void resetForTests() {
        worldStatus = UNCHECKED;
        headStatus = UNCHECKED;
        worldReason = null;
        headReason = null;
        worldDef = null;
        headModel = null;
    }
}
