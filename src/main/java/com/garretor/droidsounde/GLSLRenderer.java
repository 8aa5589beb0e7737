/*
 * Draws a full-screen fragment shader into an offscreen texture sized by quality, then stretches
 * that texture over the display surface. The shader is read from the .glsl file named by the
 * GLSL_Shader preference, and its textures come from an optional .json file of the same name.
 * onSurfaceCreated loads the textures, builds and compiles both programs through loadPrograms, and
 * caches uniform and attribute locations. onSurfaceChanged records the surface size, the scaled
 * render size and the time origin. onDrawFrame builds the two framebuffer targets when they are
 * missing, runs the shader pass and then the copy pass, and swaps targets; it relies on the state
 * the other two callbacks leave behind.
 */
package com.garretor.droidsounde;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.garretor.droidsounde.utils.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSLRenderer implements GLSurfaceView.Renderer {

    /**
     * Cleared at the start of onSurfaceCreated and set only at its successful end, so a failed
     * reload reports false.
     */
    private boolean surfaceCreated;
    /**
     * True when the last assembled shader source differs from the previous one; onSurfaceChanged
     * then restarts the time origin.
     */
    private boolean shader_changed;
    private boolean load_success;
    private boolean textures_created;
    public boolean isSurfaceCreated() {return surfaceCreated;}
    public boolean programsLoaded() {return load_success;}
    /**
     * Scale from surface size to offscreen render size, read in onSurfaceChanged, so a new value
     * takes effect at the next size change. Example: 0.5 on a 1080x1920 surface renders at
     * 540x960.
     */
    private float quality = 1.0f;
    private PlayState state;
    private FloatBuffer vertexBuffer;
    private boolean shadertoy;
    /**
     * Pass-through vertex shaders for the four clip-space corners in vertexBuffer. The 300 es form
     * is used when the fragment source declares that version, because two stages linked together
     * must use the same language version.
     */
    private final static String VERTEX_SHADER =
            "attribute vec2 position;                     \n" +
                    "void main() {                                \n" +
                    "    gl_Position = vec4(position, 0., 1.);    \n" +
                    "}                                            \n";

    private final static String VERTEX_SHADER_300 =
            "#version 300 es                              \n" +
                    "in vec2 position;                            \n" +
                    "void main() {                                \n" +
                    "    gl_Position = vec4(position, 0.0, 1.0);  \n" +
                    "}                                            \n";

    /**
     * Copy-pass fragment shaders: each display pixel samples the matching point of the offscreen
     * texture, so a smaller render target is stretched to fill the surface.
     */
    private final static String FRAGMENT_SHADER =
            "precision highp float; \n" +
                    "uniform vec2 resolution; \n" +
                    "uniform sampler2D frame; \n" +
                    "void main(void) { \n" +
                    "    gl_FragColor = texture2D(frame, gl_FragCoord.xy / resolution.xy).rgba; \n" +
                    "}";
    private final static String FRAGMENT_SHADER_300 =
            "#version 300 es \n" +
                    "precision highp float; \n" +
                    "uniform vec2 resolution; \n" +
                    "uniform sampler2D frame; \n" +
                    "out vec4 fragColor; \n" +
                    "void main() { \n" +
                    "    fragColor = texture(frame, gl_FragCoord.xy / resolution.xy).rgba; \n" +
                    "}";
    /**
     * Declares the iTime, iMouse and iResolution uniforms and maps the plain names time,
     * resolution and mouse onto them, so a shader using either naming compiles.
     */
    private final static String SHADERTOY_FRAGMENT_SHADER_UNIFORMS_FIX =
            "\n#define time iTime              \n" +
                    "#define resolution iResolution  \n" +
                    "#define mouse iMouse            \n" +
                    "uniform float iTime;            \n" +
                    "uniform vec4 iMouse;            \n" +
                    "uniform vec3 iResolution;       \n" ;
    /**
     * Appended only when the source has no main of its own; it supplies main for code that defines
     * mainImage and routes the result to fragColor.
     */
    private final static String SHADERTOY_FRAGMENT_SHADER_MAIN_FIX =
            "\n\nout vec4 fragColor;                        \n" +
                    "void main() {                              \n" +
                    "    mainImage(fragColor, gl_FragCoord.xy); \n" +
                    "}";
    private final static String SHADERTOY_FRAGMENT_SHADER_PRECISION_FIX =
            "precision highp float;\n";
    /**
     * Prepended last in loadPrograms, because the version directive has to come before everything
     * else in the source.
     */
    private final static String SHADERTOY_FRAGMENT_SHADER_VERSION_FIX =
            "#version 300 es\n";
    private int timeLocation;
    private int resolutionLocation;
    private int backgroundColorLocation;
    private int positionLocation;
    private int surfaceResolutionLocation;
    private int surfaceFrameLocation;
    private int surfacePositionLocation;
    /**
     * Last wall-clock time taken while not paused; it stays unchanged during a pause, so the
     * shader time freezes.
     */
    private long curTime;
    private long startTime;
    private long prev_now;
    /**
     * Offset in seconds added to the shader time. It is picked once, in the range 1 to 1000, while
     * it is still zero, so each run starts at a different point of the animation.
     */
    private float randomTime;
    private int surfaceProgram = 0;
    private int program = 0;

    private GLSLTextures textures;
    private ArrayList<String> textureNames;
    /**
     * Per-texture uniform location, GL target and texture name, indexed in JSON key order; only
     * four texture units are bound.
     */
    private int[] textureLocations = new int[4];
    private int[] textureTargets = new int[4];
    private int[] textureIDs = new int[4];
    private int numberOfTextures;

    private int[] backgroundColor = new int[] {0,0,0,0};
    private float[] mouse = new float[] { 0.0f, 0.0f };
    private float[] imouse = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
    private float[] resolution = new float[] {0.0f,0.0f,0.0f};
    private float[] iresolution = new float[] { 0.0f,0.0f };
    private float[] surfaceResolution = new float[] { 0.0f, 0.0f };

    /**
     * Two framebuffers and their color textures. fb[0] also acts as the flag that the targets
     * exist: deleteTargets zeroes it, and onDrawFrame then rebuilds both targets.
     */
    private final int [] fb = new int[] { 0, 0 };
    private final int [] tx = new int[] { 0, 0 };

    /**
     * Indices into fb and tx. The front pair is rendered into and shown in this frame, and then
     * the two indices are swapped.
     */
    private int frontTarget = 0;
    private int backTarget = 1;

    private String fragmentShader_old = "";

    public float getQuality() { return this.quality; }
    public void setQuality(float quality) { this.quality = quality; }

    /**
     * Looks for a .json file with the shader's base name (plasma.glsl gives plasma.json) and loads
     * its textures. Returns false when that file is absent or its JSON fails to parse.
     */
    private boolean create_textures () {
        String texture = PlayerActivity.prefs.getString("GLSL_Shader", "plasma.glsl");
        String jsonPath = texture.replace(".glsl", ".json");
        String shader_path = Environment.getExternalStorageDirectory().getPath() + "/droidsound/shaders";
        File jsonFile = new File(shader_path, jsonPath);

        if (jsonFile.exists() == false) {
            return false;
        } else {
            textures = new GLSLTextures();
            return textures.processTextures(jsonFile.getPath());
        }
    }

    /**
     * Each prepend puts text in front of the previous result, so the final source order is:
     * version line, precision, texture sampler uniforms, Shadertoy uniforms, file body, then an
     * optional main. Returns true only when both programs got positive handles.
     */
    private boolean loadPrograms () {
        state = PlayerActivity.getState();

        String fragment_shader;
        String texture = PlayerActivity.prefs.getString("GLSL_Shader", "plasma.glsl");
        String shader_path = Environment.getExternalStorageDirectory().getPath() + "/droidsound/shaders";
        File glslFile = new File(shader_path, texture);

        if(glslFile.exists() == false)
            return false;
        else
            shadertoy = true;

        // Read shader code from file
        String shadertoyContent = Utils.readFile(glslFile);
        // A shader that has its own main is used as written; otherwise the main wrapper is
        // appended.
        Matcher mainMatch = Pattern
                .compile("void\\s+main\\s*\\(")
                .matcher(shadertoyContent);
        boolean mainFind = mainMatch.find();

        // A mainImage entry point marks Shadertoy-style code, which gets the 300 es version line.
        Matcher mainImageMatch = Pattern
                .compile("void\\s+mainImage")
                .matcher(shadertoyContent);
        boolean shader_is_300 = mainImageMatch.find();

        fragment_shader = SHADERTOY_FRAGMENT_SHADER_UNIFORMS_FIX + shadertoyContent;
        if (textures_created == true) {
            ArrayList<String> names = textures.getNames();
            textureNames = names;

            numberOfTextures = textureNames.size();

            int[] targets = textures.getTargets();

            // Builds one declaration per JSON texture, so the shader need not declare them itself;
            // for example, a cube map named sky becomes uniform samplerCube sky;.
            String uniroms = "";
            for (int i = 0; i < numberOfTextures; i++) {
                int target = targets[i];
                String texType = "";
                switch (target) {
                    case GLES20.GL_TEXTURE_2D: texType = "sampler2D"; break;
                    case GLES20.GL_TEXTURE_CUBE_MAP: texType = "samplerCube"; break;
                }
                uniroms += "uniform " + texType + " " + textureNames.get(i) + ";\n";
            }

            if (numberOfTextures > 0)
                fragment_shader = uniroms + fragment_shader;
        }
        fragment_shader = SHADERTOY_FRAGMENT_SHADER_PRECISION_FIX + fragment_shader;
        if (shader_is_300)
            fragment_shader = SHADERTOY_FRAGMENT_SHADER_VERSION_FIX + fragment_shader;
        if (!mainFind)
            fragment_shader += SHADERTOY_FRAGMENT_SHADER_MAIN_FIX;

        // Compared before the cached source is overwritten; onSurfaceChanged uses the result to
        // reset the time origin.
        shader_changed = !fragment_shader.equals(fragmentShader_old);
        fragmentShader_old = fragment_shader;

        String vertex_shader = fragment_shader.contains("#version 300") ? VERTEX_SHADER_300 : VERTEX_SHADER;
        String fragment_shader_surface = fragment_shader.contains("#version 300") ? FRAGMENT_SHADER_300 : FRAGMENT_SHADER;
        surfaceProgram = GLSLProgramLoader.loadProgram(vertex_shader, fragment_shader_surface);
        program = GLSLProgramLoader.loadProgram(vertex_shader, fragment_shader);

        return surfaceProgram > 0 && program> 0;
    }

    private void enableAttribArrays () {
        GLES20.glEnableVertexAttribArray(surfacePositionLocation);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }

    /**
     * Does nothing when fb[0] is zero. Otherwise it deletes both pairs but zeroes only fb[0],
     * which is the value onDrawFrame checks before rebuilding.
     */
    private void deleteTargets () {
        if (fb[0] != 0) {
            GLES20.glDeleteFramebuffers(2, fb, 0);
            GLES20.glDeleteTextures(2, tx, 0);
            fb[0] = 0;
        }
    }

    /**
     * Replaces both targets with empty RGBA textures of the given size, each attached to its
     * framebuffer and cleared. It leaves the texture and framebuffer bindings at zero so later
     * passes start from the defaults.
     */
    private void createTargets (int width, int height) {
        deleteTargets();

        GLES20.glGenFramebuffers(2, fb, 0);
        GLES20.glGenTextures(2, tx, 0);

        createTarget(frontTarget, width, height);
        createTarget(backTarget, width, height);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void createTarget (int target, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tx[target]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[target]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tx[target], 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Points sampler uniform i at texture unit i and binds the texture there, for at most four
     * textures. It stops at the first negative location, which glGetUniformLocation returns for a
     * name the program does not use.
     */
    private void bindTextures () {
        int[] textureUnit = new int[]{
                GLES20.GL_TEXTURE0,
                GLES20.GL_TEXTURE1,
                GLES20.GL_TEXTURE2,
                GLES20.GL_TEXTURE3,
        };

        for (int i = 0; i < numberOfTextures && i < textureLocations.length; i++) {
            int tx_loc = textureLocations[i];
            int tx_target = textureTargets[i];
            int tx_id = textureIDs[i];

            if (tx_loc < 0 || i >= 4) break;

            GLES20.glUniform1i(tx_loc, i);
            GLES20.glActiveTexture(textureUnit[i]);
            GLES20.glBindTexture(tx_target, tx_id);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceCreated = false;

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);

        // Handles are zeroed, not reused, so onDrawFrame only clears the screen until loading
        // succeeds again.
        if (surfaceProgram != 0) {
            surfaceProgram = 0;
        }

        if (program != 0) {
            program = 0;
            deleteTargets();
        }

        // Init vertex buffer
        vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(new float[]{
                -1.0f,  1.0f,
                -1.0f, -1.0f,
                1.0f,  1.0f,
                1.0f, -1.0f});
        vertexBuffer.position(0);


        Random r = new Random();
        if (randomTime == 0) {
            // nextInt(1000) yields 0 to 999, so the offset lies between 1 and 1000.
            randomTime = r.nextInt((1000 - 1) + 1) + 1;
        }

        // Textures are created before the programs because loadPrograms declares a sampler uniform
        // for each texture name.
        textures_created = create_textures();
        load_success = loadPrograms();
        if (load_success) {
            // Get all uniforms locations
            surfaceFrameLocation = GLES20.glGetUniformLocation(surfaceProgram, "frame");
            surfaceResolutionLocation = GLES20.glGetUniformLocation(surfaceProgram, "resolution");
            surfacePositionLocation = GLES20.glGetAttribLocation(surfaceProgram, "position");
            positionLocation = GLES20.glGetAttribLocation(program, "position");

            // Either u_background or background is accepted as the name of the background color
            // uniform.
            backgroundColorLocation = GLES20.glGetUniformLocation(program, "u_background");
            if (backgroundColorLocation == -1)
                backgroundColorLocation = GLES20.glGetUniformLocation(program, "background");

            timeLocation = GLES20.glGetUniformLocation(program, "iTime");
            resolutionLocation = GLES20.glGetUniformLocation(program, "iResolution");

            // Reset so that bindTextures binds nothing when no texture file loaded.
            numberOfTextures = 0;
            if (textures_created) {
                textureIDs = textures.getIDs();
                textureTargets = textures.getTargets();

                ArrayList<String> names = textures.getNames();
                textureNames = names;

                numberOfTextures = textureNames.size();
                for (int i = 0; i < numberOfTextures && i < textureLocations.length; i++) {
                    textureLocations[i] = GLES20.glGetUniformLocation(program, textureNames.get(i));
                }
            }

            GLES20.glEnable(GLES20.GL_BLEND);
            // The source color is added unscaled over the destination weighted by one minus source
            // alpha, which is the blend for premultiplied alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            enableAttribArrays();

            surfaceCreated = true;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (shader_changed || startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        surfaceResolution[0] = width;
        surfaceResolution[1] = height;

        // The scaled size is rounded; any change drops the targets so the next frame rebuilds them
        // at the new size.
        float newWidth = Math.round((quality) * width);
        float newHeight = Math.round((quality) * height);
        if (newWidth != resolution[0] || newHeight != resolution[1])
            deleteTargets();

        resolution[0] = newWidth;
        resolution[1] = newHeight;
        // The z component of iResolution is fixed at 1.0.
        resolution[2] = 1.0f;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceProgram == 0 || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        } 

        boolean isPaused = state.isPaused;
        if (isPaused == false)
            curTime = System.currentTimeMillis();
        // Seconds since startTime plus the random offset. Example: 2500 ms elapsed with randomTime
        // 300 gives 302.5.
        float time = (curTime - startTime) / 1000.0f;
        time += randomTime;

        GLES20.glUseProgram(program);

        GLES20.glVertexAttribPointer(positionLocation, 2,
                GLES20.GL_FLOAT, false,
                8, vertexBuffer);

        if (timeLocation != -1) {
            GLES20.glUniform1f(timeLocation, time);
        }

        if (backgroundColorLocation != -1) {
            // Splits the stored color into 8-bit channels. The default 0x344953 gives r 52, g 73
            // and b 83, which are sent as roughly 0.204, 0.286 and 0.325 with alpha 1.
            long lBackgroundColor = Utils.getInt2 ("info_background_color_new", 0x344953, 16);
            int r = (int) ((lBackgroundColor >> 16) & 0xFF);
            int g = (int) ((lBackgroundColor >> 8)  & 0xFF);
            int b = (int) ((lBackgroundColor) & 0xFF);

            backgroundColor[0] = r;
            backgroundColor[1] = g;
            backgroundColor[2] = b;
            backgroundColor[3] = 255;

            float[] color = new float[] { r / 255.0f, g / 255.0f, b / 255.0f, 1.0f };

            GLES20.glUniform4fv(backgroundColorLocation, 1, color, 0);
        }

        if (resolutionLocation != -1)
            GLES20.glUniform3fv(resolutionLocation, 1, resolution, 0);

        // Targets are created here, on demand, after a resize or context rebuild has dropped them.
        boolean fb_created = fb[0] != 0;
        if (!fb_created) {
            createTargets((int)resolution[0], (int)resolution[1]);
        }

        // The shader pass runs at the scaled resolution into the front framebuffer.
        GLES20.glViewport(0, 0, (int)resolution[0], (int)resolution[1]);

        bindTextures();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[frontTarget]);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Render to display surface
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The copy pass draws to the default framebuffer at the full surface size.
        GLES20.glViewport(0, 0, (int) surfaceResolution[0], (int) surfaceResolution[1]);

        GLES20.glUseProgram(surfaceProgram);
        GLES20.glVertexAttribPointer(surfacePositionLocation, 2,
                GLES20.GL_FLOAT, false,
                8, vertexBuffer);

        GLES20.glUniform2fv(surfaceResolutionLocation, 1, surfaceResolution, 0);

        // The frame sampler reads unit 0, where the texture just rendered is bound.
        GLES20.glUniform1i(surfaceFrameLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tx[frontTarget]);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Swaps the two pairs, so the next frame renders into the other framebuffer.
        int tmp = frontTarget;
        frontTarget = backTarget;
        backTarget = tmp;
    }
}
