/*
 * Reads a JSON object whose keys are sampler uniform names and whose entries give an image path,
 * type, filters, wrap mode and vertical flip. Each image is decoded relative to the JSON's
 * directory and uploaded either as a 2D texture or as a cube map cut from a grid of two columns
 * and three rows. processTextures is the entry point. createTextures generates GL names, walks the
 * keys, and hands each image to createTexture or createCubeTexture, which set parameters and
 * upload the pixels. Names, IDs and targets are exposed as the internal list and arrays, with IDs
 * and targets indexed by key position. All calls need a current GL context.
 */
package com.garretor.droidsounde;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GLSLTextures {
    /**
     * Settings parsed from one JSON entry: GL minification and magnification filters, wrap mode,
     * and whether to flip the image vertically before upload.
     */
    public class TextureParams {
        int filter_min;
        int filter_mag;
        int wrap_mode;
        boolean flip;
    }
    private int  numberOfTextures;
    private ArrayList<String> textureNames = new ArrayList<String>();
    /**
     * Fixed capacity of 32 slots; createTextures fills one slot per JSON key, in key order.
     */
    private int[] textureIds = new int[32];
    private int[] textureTargets = new int[32];

    public ArrayList<String> getNames() { return textureNames; }
    public int[] getIDs() { return textureIds; }
    public int[] getTargets() { return textureTargets; }

    /**
     * The order matches the grid walk in createCubeTexture: row 0 holds NEGATIVE_X and NEGATIVE_Z,
     * row 1 holds POSITIVE_Y and NEGATIVE_Y, and row 2 holds POSITIVE_Z and POSITIVE_X.
     */
    private static final int[] CUBE_MAP_TARGETS = new int[]{
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
            GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
            GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X
    };

    private Matrix flipMatrix;

    public GLSLTextures () {
        flipMatrix = new Matrix();
        // Scaling y by -1 mirrors the image top to bottom when it is used in createBitmap.
        flipMatrix.postScale(1.0f, -1.0f);
    }

    /**
     * Uploads level 0 of the bound GL_TEXTURE_2D. A bitmap that is not premultiplied is first
     * copied into a premultiplied ARGB_8888 copy, to match the premultiplied-alpha blending the
     * renderer uses.
     */
    private void setBitmap(Bitmap bmp, boolean flip) {
        if (bmp != null) {
            // An alignment of 1 makes GL read rows of any width without expecting padding.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

            if (!bmp.isPremultiplied()) {
                Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != null) {
                    bitmap.setPremultiplied(true);
                    bmp = bitmap;
                }
            }

            Bitmap bitmap = bmp;
            if (flip)
                bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), flipMatrix, true);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0);

            // Only the flipped temporary is recycled here; the caller recycles the bitmap it
            // passed in.
            if (bitmap != bmp) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
    }

    private void setTextureParameters(int Target, int TXTR_Filter_Min, int TXTR_Filter_Mag, int TXTR_Wrap, boolean isPOT) {
        // In OpenGL ES 2.0, a non-power-of-two texture is incomplete with repeat wrapping or
        // mipmap filtering. These overrides keep such textures usable.
        int TXTR_Wrap_WebGL = isPOT ? TXTR_Wrap : GLES20.GL_CLAMP_TO_EDGE;
        int TXTR_Filter_Min_WebGL = isPOT ? TXTR_Filter_Min : GLES20.GL_LINEAR;

        // Non-power-of-two textures get clamp-to-edge wrapping and no mipmap filtering
        GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_WRAP_S, TXTR_Wrap_WebGL);
        GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_WRAP_T, TXTR_Wrap_WebGL);
        GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_MIN_FILTER, TXTR_Filter_Min_WebGL);
        GLES20.glTexParameteri(Target, GLES20.GL_TEXTURE_MAG_FILTER, TXTR_Filter_Mag);
        GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    /**
     * Deletes the first numberOfTextures names in textureIds. createTextures sets that count to
     * the new key count before calling this, so that many slots are freed before glGenTextures
     * refills them.
     */
    private void deleteTextures() {
        if (textureIds[0] != 1) {
            if (numberOfTextures >= 1) {
                GLES20.glDeleteTextures(numberOfTextures, textureIds, 0);
            }
        }
    }

    /**
     * Textures are loaded relative to the JSON file's parent directory, so shaders/foo.json looks
     * for images under shaders. Returns false only when the whole file fails to parse as a JSON
     * object.
     */
    public boolean processTextures(String glslFile) {
        File File_GLSL_Textures = new File(glslFile);
        String Directory_GLSL_Textures = File_GLSL_Textures.getParent();

        JSONObject jsonObj = null;

        textureNames.clear();
        numberOfTextures = 0;

        String content = Utils.readFile(new File(glslFile));
        try {
            jsonObj = new JSONObject(content);
            createTextures(jsonObj, Directory_GLSL_Textures);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void createTexture (int texture, Bitmap bitmap, TextureParams params) {
        // The power-of-two check decides whether the requested wrap and minification filter are
        // used or replaced.
        boolean POT = isPOT(bitmap.getWidth(), bitmap.getHeight());

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        setTextureParameters(GLES20.GL_TEXTURE_2D, params.filter_min, params.filter_mag, params.wrap_mode, POT);
        setBitmap(bitmap, params.flip);

        // The input bitmap is no longer needed once its pixels are in GL memory.
        if (!bitmap.isRecycled()) bitmap.recycle();

        // Mipmaps are generated only for the four minification filters that sample mip levels.
        boolean hasMipmaps = (
                (params.filter_min == GLES20.GL_NEAREST_MIPMAP_NEAREST) ||
                        (params.filter_min == GLES20.GL_NEAREST_MIPMAP_LINEAR) ||
                        (params.filter_min == GLES20.GL_LINEAR_MIPMAP_NEAREST) ||
                        (params.filter_min == GLES20.GL_LINEAR_MIPMAP_LINEAR)
        );
        if (hasMipmaps) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Cuts six square faces from a grid of two columns and three rows and uploads them to the
     * bound cube map, in the order of CUBE_MAP_TARGETS.
     */
    private void createCubeTexture (int texture, Bitmap bitmap, TextureParams params) {
        boolean POT = isPOT(bitmap.getWidth(), bitmap.getHeight());

        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texture);
        setTextureParameters(GLES20.GL_TEXTURE_CUBE_MAP, params.filter_min, params.filter_mag, params.wrap_mode, POT);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The width and height are rounded down so every cell fits inside the image. The face
        // size is the smaller of the two, so faces stay square.
        int texW = w / 2;
        int texH = h / 3;
        int size = Math.min(texW, texH);

        int curX, curY;
        curX = curY = 0;

        // Example: a 512x768 image gives cells of 256. The faces come from (0,0) and (256,0);
        // after the second, curX is 512, so the walk wraps to (0,256) and (256,256), then to
        // (0,512) and (256,512).
        for (int target : CUBE_MAP_TARGETS)
        {
            Bitmap cubeMapBitmap = Bitmap.createBitmap(bitmap, curX, curY, size, size, null, true);
            GLUtils.texImage2D(target, 0, GLES20.GL_RGBA, cubeMapBitmap, GLES20.GL_UNSIGNED_BYTE, 0);
            cubeMapBitmap.recycle();

            curX += texW;

            // Moves to the next row when another cell would extend past the right edge.
            if (curX + texW > w) {
                curX = 0;
                curY += texH;
            }
        }

        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);
    }

    private void createTextures(JSONObject jsonObj, String Directory_GLSL_Textures) {
        // The texture count is the number of JSON keys; a texture name is generated for each,
        // whether or not its entry later loads.
        numberOfTextures = jsonObj.length();
        deleteTextures();
        GLES20.glGenTextures(numberOfTextures, textureIds, 0);

        Iterator<String> iterator = jsonObj.keys();
        int tx_unit = 0;
        while (iterator.hasNext()) {
            Bitmap bitmap = null;
            TextureParams params = new TextureParams();

            String name = iterator.next();
            JSONObject object = null;
            // A missing field throws JSONException. The entry is then skipped, but tx_unit still
            // advances past its slot.
            try {
                object = jsonObj.getJSONObject(name);

                String path = object.getString("path");
                String type = object.getString("type");
                String filter_min = object.getString("filter_min");
                String filter_mag = object.getString("filter_mag");
                String wrap = object.getString("wrap");
                String vflip = object.getString("vflip");

                // Unrecognized filter strings fall back to GL_NEAREST. Only GL_LINEAR changes the
                // magnification filter, and only GL_REPEAT changes the wrap mode.
                int TXTR_Filter_Min = GLES20.GL_NEAREST;
                if (!filter_min.equals("GL_NEAREST")) {
                    if (filter_min.equals("GL_LINEAR"))
                        TXTR_Filter_Min = GLES20.GL_LINEAR;
                    else if (filter_min.equals("GL_NEAREST_MIPMAP_NEAREST"))
                        TXTR_Filter_Min = GLES20.GL_NEAREST_MIPMAP_NEAREST;
                    else if (filter_min.equals("GL_LINEAR_MIPMAP_NEAREST"))
                        TXTR_Filter_Min = GLES20.GL_LINEAR_MIPMAP_NEAREST;
                    else if (filter_min.equals("GL_NEAREST_MIPMAP_LINEAR"))
                        TXTR_Filter_Min = GLES20.GL_NEAREST_MIPMAP_LINEAR;
                    else if (filter_min.equals("GL_LINEAR_MIPMAP_LINEAR"))
                        TXTR_Filter_Min = GLES20.GL_LINEAR_MIPMAP_LINEAR;
                }

                int TXTR_Filter_Mag = GLES20.GL_NEAREST;
                if (filter_mag.equals("GL_LINEAR"))
                    TXTR_Filter_Mag = GLES20.GL_LINEAR;

                int TXTR_Wrap = GLES20.GL_CLAMP_TO_EDGE;
                if (wrap.equals("GL_REPEAT"))
                    TXTR_Wrap = GLES20.GL_REPEAT;

                int target = GLES20.GL_TEXTURE_2D;
                if (type.equals("samplerCube"))
                    target = GLES20.GL_TEXTURE_CUBE_MAP;

                File fl = new File(Directory_GLSL_Textures, path);
                path = fl.getPath();

                // Decoding uses ARGB_8888 with no density scaling and no premultiplication, so the
                // pixels arrive as stored; setBitmap premultiplies them later.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inScaled = false;
                options.inPremultiplied = false;
                bitmap = BitmapFactory.decodeFile(path, options);
                // Returning ends the whole loop, so keys after an image that fails to decode get
                // no texture and no name.
                if (bitmap == null) return; // image could not be decoded

                // A bitmap decoded in another format is converted to ARGB_8888 so every upload
                // receives 32-bit RGBA.
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap retbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    bitmap.recycle();
                    bitmap = retbitmap;
                }

                params.filter_min = TXTR_Filter_Min;
                params.filter_mag = TXTR_Filter_Mag;
                params.wrap_mode = TXTR_Wrap;
                // Only the exact string "true" turns flipping on.
                params.flip = vflip.equals("true");

                switch (target)
                {
                    case GLES20.GL_TEXTURE_2D:
                        createTexture(textureIds[tx_unit], bitmap, params);
                        break;
                    case GLES20.GL_TEXTURE_CUBE_MAP:
                        createCubeTexture(textureIds[tx_unit], bitmap, params);
                        break;
                }

                bitmap.recycle();

                textureTargets[tx_unit] = target;
                // Names are added only for entries that load, while IDs and targets are stored by
                // slot; the renderer pairs them by the same index.
                textureNames.add(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tx_unit++;
        }
    }

    /**
     * A power of two has a single set bit, so clearing its lowest bit leaves zero. Example: 256 &
     * 255 is 0, giving true, while 300 & 299 is 296, giving false. Zero also passes.
     */
    private boolean isPOT(int w, int h) {
        return ((w & (w - 1)) == 0) && ((h & (h - 1)) == 0);
    }
}
