/*
 * Shows a full-screen OpenGL shader background that draws with a GLSLRenderer and is switched on
 * and off from user preferences. init must run before isEnabled, because it creates the renderer
 * and sets the shader folder that isEnabled reads. isEnabled is called again and again with
 * whether a background may be shown. It uses the fields currentShader and enabled to tell a first
 * start, a shader change and a quality change apart. It then hides and pauses the view, or shows
 * it and pauses and resumes it so the new settings take effect.
 */
package com.garretor.droidsounde;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Surface;

import com.garretor.droidsounde.utils.Log;
import com.garretor.droidsounde.utils.Utils;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLSLView extends GLSurfaceView {
    private static final String TAG = "GLSLView";
    /**
     * The EGL attribute key that selects the OpenGL ES major version, paired with mVersion in the
     * attribute lists below.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private Context context;
    private GLSLRenderer renderer;
    private boolean enabled;
    private String shaderPath;
    private String currentShader="";
    public GLSLView(Context context) {
        super(context);
        this.context=context;
    }
    public GLSLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private final GLSLRenderer mRenderer;
        private int mVersion ;
        private ContextFactory(GLSLRenderer renderer,int version) {
            mRenderer = renderer;
            mVersion=version;
        }
        /**
         * Builds a context for the ES version given at construction, with an attribute list ending
         * in EGL_NONE.
         */
        public EGLContext createContext(EGL10 egl,
                                        EGLDisplay display, EGLConfig eglConfig) {
            EGLContext context  = egl.eglCreateContext(display, eglConfig,
                    EGL10.EGL_NO_CONTEXT, new int[] {
                            EGL_CONTEXT_CLIENT_VERSION ,
                            mVersion,
                            EGL10.EGL_NONE });

            // Retry once if the first attempt gave no usable context
            if (context == null || context == EGL10.EGL_NO_CONTEXT || context.getGL()==null) {
                // Same request as above; a second failure returns the null or empty context as it
                // is.
                context=egl.eglCreateContext(display, eglConfig,
                    EGL10.EGL_NO_CONTEXT, new int[] {
                            EGL_CONTEXT_CLIENT_VERSION ,
                            mVersion,
                            EGL10.EGL_NONE });
            }
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }

    }
    public void maxFPS(){
        Surface s = getHolder().getSurface();
        // Asks the system to run this surface at 60 frames per second and to change the display
        // rate even if the switch is not seamless.
        s.setFrameRate(60.f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                       Surface.CHANGE_FRAME_RATE_ALWAYS);
    }
    public void init(){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 means ES 3.0 or
        // newer.
        final boolean supportsEs3 = info.reqGlEsVersion >= 0x30000;

        if (supportsEs3) setEGLContextClientVersion(3);
        else setEGLContextClientVersion(2);

        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new GLSLRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Starts hidden; isEnabled makes it visible once a shader file is found.
        setVisibility(INVISIBLE);
        shaderPath=Environment.getExternalStorageDirectory().getPath()+"/droidsound/shaders";

    }

    /**
     * Returns true when the background is, or is about to be, shown. If both preferences are off
     * or bgAvailable is false, it pauses and hides the view and clears the stored shader, so the
     * next enable counts as a fresh start.
     */
    public boolean isEnabled(boolean bgAvailable) {
        boolean fastGlsl = PlayerActivity.prefs.getBoolean("glsl_bg_enabled", false);
        boolean normalGlsl = PlayerActivity.prefs.getBoolean("glsl_background_enabled", false);
        if ( !(normalGlsl || fastGlsl) || !bgAvailable ) {
            if (getVisibility() == VISIBLE){
                onPause();
                setVisibility(INVISIBLE);
            }
            this.currentShader="";
            this.enabled=false;
            return false;
        }
        // Quality is read as text with a default of 0.5 and clamped to 0..1, so 1.3 becomes 1.0
        // and -0.2 becomes 0.0.
        float level = Utils.getFloat("info_glsl_quality_level","0.5");
        if(level>1.0)
            level=1.0f;
        else if(level<0.0)
            level=0.0f;
        String shader = PlayerActivity.prefs.getString("GLSL_Shader", "plasma.glsl") ;
        // A missing shader file returns false and leaves visibility and the stored state as they
        // were.
        if(!new File(shaderPath, shader).exists())
            return false;
        // Counts as changed only when a shader was already recorded; on the first enable
        // currentShader is empty, so changed is false.
        boolean changed=!this.currentShader.isEmpty()&&!this.currentShader.equals(shader);
        if(renderer.getQuality()!=level||changed||!this.enabled||!bgAvailable){
            this.currentShader=shader;
            renderer.setQuality(level);
            if(!this.enabled||changed){
                setVisibility(VISIBLE);
                this.enabled =true;
            }
            if (changed)
                onPause();
            // Pausing and then resuming the visible view restarts its render thread with the new
            // quality and shader.
            if(getVisibility()==VISIBLE) {
                onPause();
                onResume();
            }

            boolean enabled = renderer.programsLoaded();
            // Not loaded yet while the surface does not exist counts as enabled
            boolean result = true;
            // Programs that are still not loaded once the surface exists count as a failure, so
            // the view is paused and the state is reset. Before the surface exists they simply
            // have not been built yet.
            if (!enabled) {
                if (renderer.isSurfaceCreated()) {
                    onPause();
                    this.currentShader = "";
                    this.enabled = false;
                    result = false;
                }
            }
            Log.d(TAG,"isEnabled returning");
            return result;
        }
        // Nothing differs from the last call, so the background stays as it is.
        return true;
    }
}
