package com.garretor.droidsounde;

import android.opengl.GLES20;

/**
 * Builds GL ES 2.0 shader programs. Call it on a thread with a current GL context.
 */
class GLSLProgramLoader {
    /**
     * Attach both a shader, fragment and vertex, to the program.
     * compile it, then link it to the OpenGL program.
     * @param vertexShader: vertex shader sources
     * @param fragmentShader: fragment shader sources
     * @return: returns a OpenGL program
     */
    static int loadProgram(String vertexShader, String fragmentShader) {
        int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexShaderHandle != 0) {
            int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            int program = 0;
            if (fragmentShaderHandle != 0) {
                program = linkProgram(vertexShaderHandle, fragmentShaderHandle);
                // A shader still attached to a program is only flagged for deletion and freed with
                // the program, so both shader handles are released once linking is done.
                GLES20.glDeleteShader(fragmentShaderHandle);
            }
            GLES20.glDeleteShader(vertexShaderHandle);
            return program;
        }
        // Returns 0 when any stage fails, since 0 is never a valid program name.
        return 0;
    }

    /**
     * Link shaders together into an OpenGL program.
     * @param vertexShaderHandle: handles of the shaders to attach
     * @return: returns an OpenGL program handle
     */
    private static int linkProgram(int... vertexShaderHandle) {
        int result;
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            for (int vsh : vertexShaderHandle) {
                GLES20.glAttachShader(program, vsh);
            }
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // 1 is GL_TRUE. A program that fails to link is deleted so its handle does not leak.
            result = linkStatus[0] == 1 ? program : 0;
            if (result == 0) {
                GLES20.glDeleteProgram(program);
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Creates a shader of a given type (GLES20.GL_VERTEX_SHADER & GLES20.GL_FRAGMENT_SHADER)
     * and upload its source
     * @param shaderType: shader type
     * @param source: shader source
     * @return: returns a shader handle
     */
    private static int compileShader(int shaderType, String source) {
        int result;
        final int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A shader that fails to compile is deleted and reported as 0. Its info log is not
            // read.
            result = compileStatus[0] != 0 ? shader : 0;
            if (result == 0) {
                GLES20.glDeleteShader(shader);
            }
        } else {
            result = 0;
        }
        return result;
    }
}
