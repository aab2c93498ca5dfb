package com.bribevex.entity.model;

import java.util.HashMap;
import java.util.Map;

import com.bribevex.lansanor.CustomModels;

/**
 * Stand-in for the engine's 3D model: the vertex, face and colour arrays the hooks read and
 * write, recolouring, merging and flat lighting. There is no cache model decoder here, so
 * getModel gives null for every id; raw model data can still be registered and dropped.
 */
public class Model
{
    /** Raw model data registered by id (method460). */
    private static final Map<Integer, byte[]> DATA = new HashMap<Integer, byte[]>();

    /** Mouse x and y for picking models in the scene. */
    public static int anInt1685;
    public static int anInt1686;

    public int numVertices;
    public int numTriangles;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;
    public int[] facePointA;
    public int[] facePointB;
    public int[] facePointC;
    /** 16-bit HSL per face; read back with & 0xFFFF. */
    public short[] triangleColours;
    /** Texture per face, -1 = untextured; null when no face is textured. */
    public short[] texture;
    /** Per face, 0 = opaque to 255 = invisible; null when every face is opaque. */
    public int[] face_alpha;
    /** Animation skin label per vertex; null for an unrigged model. */
    public int[] vertexVSkin;
    public boolean fits_on_single_square;
    /** Set by light: per-vertex normals and the lit HSL of each face. */
    public VertexNormal[] normals;
    public int[] faceShade;

    public Model()
    {
    }

    /** The parts joined into one model, in order; faces keep pointing at their own vertices. */
    public Model(Model[] parts)
    {
        boolean textured = false, alpha = false, rigged = false;
        for (Model part : parts)
        {
            numVertices += part.numVertices;
            numTriangles += part.numTriangles;
            textured |= part.texture != null;
            alpha |= part.face_alpha != null;
            rigged |= part.vertexVSkin != null;
        }
        vertexX = new int[numVertices];
        vertexY = new int[numVertices];
        vertexZ = new int[numVertices];
        vertexVSkin = rigged ? new int[numVertices] : null;
        facePointA = new int[numTriangles];
        facePointB = new int[numTriangles];
        facePointC = new int[numTriangles];
        triangleColours = new short[numTriangles];
        texture = textured ? new short[numTriangles] : null;
        face_alpha = alpha ? new int[numTriangles] : null;
        int v = 0, f = 0;
        for (Model part : parts)
        {
            System.arraycopy(part.vertexX, 0, vertexX, v, part.numVertices);
            System.arraycopy(part.vertexY, 0, vertexY, v, part.numVertices);
            System.arraycopy(part.vertexZ, 0, vertexZ, v, part.numVertices);
            if (part.vertexVSkin != null)
            {
                System.arraycopy(part.vertexVSkin, 0, vertexVSkin, v, part.numVertices);
            }
            for (int i = 0; i < part.numTriangles; i++)
            {
                facePointA[f + i] = part.facePointA[i] + v;
                facePointB[f + i] = part.facePointB[i] + v;
                facePointC[f + i] = part.facePointC[i] + v;
                if (texture != null)
                {
                    texture[f + i] = part.texture != null ? part.texture[i] : -1;
                }
            }
            System.arraycopy(part.triangleColours, 0, triangleColours, f, part.numTriangles);
            if (part.face_alpha != null)
            {
                System.arraycopy(part.face_alpha, 0, face_alpha, f, part.numTriangles);
            }
            v += part.numVertices;
            f += part.numTriangles;
        }
    }

    /** Registers raw model data under id. */
    public static void method460(byte[] data, int id)
    {
        synchronized (DATA)
        {
            DATA.put(id, data);
        }
    }

    /** Drops the data registered under id. */
    public static void method461(int id)
    {
        synchronized (DATA)
        {
            DATA.remove(id);
        }
    }

    /** Whether data for id is loaded now. */
    public static boolean isCached(int id)
    {
        synchronized (DATA)
        {
            return DATA.containsKey(id);
        }
    }

    /**
     * A fresh decoded model for id. Custom ids (70000 and up) fetch their data from the
     * classpath (CustomModels) into the registry first. Without the engine's model decoder no
     * data decodes, so the result is always null, which every caller allows for.
     */
    public static Model getModel(int id)
    {
        if (!isCached(id) && CustomModels.isCustom(id))
        {
            byte[] data = CustomModels.load(id);
            if (data != null)
            {
                method460(data, id);
            }
        }
        return null;
    }

    /** Replaces every face colour equal to from (compared on the low 16 bits) with to. */
    public void recolor(int from, int to)
    {
        if (triangleColours == null)
        {
            return;
        }
        for (int f = 0; f < numTriangles; f++)
        {
            if ((triangleColours[f] & 0xFFFF) == (from & 0xFFFF))
            {
                triangleColours[f] = (short) to;
            }
        }
    }

    /** Replaces every face texture equal to from with to. */
    public void retexture(short from, short to)
    {
        if (texture == null)
        {
            return;
        }
        for (int f = 0; f < numTriangles; f++)
        {
            if (texture[f] == from)
            {
                texture[f] = to;
            }
        }
    }

    /**
     * Flat lighting: vertex normals from the faces, then each face's lightness from its normal
     * against the light direction (lx, ly, lz), ambient plus the diffuse term over contrast.
     */
    public void light(int ambient, int contrast, int lx, int ly, int lz, boolean flag)
    {
        normals = new VertexNormal[numVertices];
        for (int v = 0; v < numVertices; v++)
        {
            normals[v] = new VertexNormal();
        }
        int[][] faceNormal = new int[numTriangles][];
        for (int f = 0; f < numTriangles; f++)
        {
            int a = facePointA[f], b = facePointB[f], c = facePointC[f];
            int ux = vertexX[b] - vertexX[a], uy = vertexY[b] - vertexY[a], uz = vertexZ[b] - vertexZ[a];
            int wx = vertexX[c] - vertexX[a], wy = vertexY[c] - vertexY[a], wz = vertexZ[c] - vertexZ[a];
            double nx = (double) uy * wz - (double) uz * wy;
            double ny = (double) uz * wx - (double) ux * wz;
            double nz = (double) ux * wy - (double) uy * wx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len == 0)
            {
                len = 1;
            }
            int[] n = { (int) (nx * 256 / len), (int) (ny * 256 / len), (int) (nz * 256 / len) };
            faceNormal[f] = n;
            for (int p : new int[] { a, b, c })
            {
                normals[p].normalX += n[0];
                normals[p].normalY += n[1];
                normals[p].normalZ += n[2];
                normals[p].magnitude++;
            }
        }
        double lightLen = Math.sqrt((double) lx * lx + ly * ly + lz * lz);
        if (lightLen == 0)
        {
            lightLen = 1;
        }
        faceShade = new int[numTriangles];
        for (int f = 0; f < numTriangles; f++)
        {
            int[] n = faceNormal[f];
            double dot = (n[0] * lx + n[1] * ly + n[2] * lz) / (256 * lightLen);
            int hsl = triangleColours[f] & 0xFFFF;
            int light = (hsl & 127) * (ambient + (int) (Math.max(0, dot) * contrast)) / (ambient + contrast);
            faceShade[f] = hsl & ~127 | Math.max(0, Math.min(127, light));
        }
    }
}
