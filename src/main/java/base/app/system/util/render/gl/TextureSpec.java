/*
 * Builds and runs one GL program that draws a texture into the current framebuffer. The
 * constructor composes the fragment shader from the target (external sampler, optional gamma
 * step), compiles and links both shaders, and looks up the uniform and attribute locations. Like
 * every method here, it needs a current GL context. createTextureObject makes a texture of the
 * matching type, draw binds one and draws a triangle strip, and release deletes the program.
 */
package base.app.system.util.render.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a texture: a 2D or an external (camera, screen) texture, as is or
 * gamma corrected, upright or flipped vertically.
 */
public class TextureSpec {

    public enum TextureTarget {
        TEXTURE_2D, TEXTURE_2D_YFLIP, TEXTURE_2D_GAMMA_CORRECTION, TEXTURE_2D_GAMMA_CORRECTION_YFLIP,
        TEXTURE_EXT, TEXTURE_EXT_GAMMA_CORRECTION
    }

    /**
     * uFlip is 0 or 1: mix keeps y at 0 and gives 1 - y at 1, so under a YFLIP target a coordinate
     * y = 0.25 samples at 0.75.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform float uFlip;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "    vTextureCoord.y = mix(vTextureCoord.y, 1.0 - vTextureCoord.y, uFlip);\n"
            + "}\n";

    public final TextureTarget target;
    public final int textureType;
    public int program;
    private final int mvpLocation;
    private final int texMatrixLocation;
    private final int flipLocation;
    private final int positionLocation;
    private final int textureCoordLocation;

    public TextureSpec(TextureTarget target) {
        this.target = target;
        boolean external = target == TextureTarget.TEXTURE_EXT || target == TextureTarget.TEXTURE_EXT_GAMMA_CORRECTION;
        // Targets are told apart by name: GAMMA in the name adds the gamma step, and draw checks
        // for the YFLIP suffix.
        boolean gamma = target.name().contains("GAMMA");
        textureType = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // The extension line and samplerExternalOES are required to sample an external texture.
        // The gamma line raises each channel to 1/2.2, so a channel of 0.5 comes out at about
        // 0.73.
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform " + (external ? "samplerExternalOES" : "sampler2D") + " sTexture;\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + (gamma ? "    color.rgb = pow(color.rgb, vec3(1.0 / 2.2));\n" : "")
                + "    gl_FragColor = color;\n"
                + "}\n";
        program = createProgram(VERTEX_SHADER, fragment);
        // Locations are looked up once per program. A uniform the linker dropped gives -1, and GL
        // ignores uniform calls with location -1.
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        flipLocation = GLES20.glGetUniformLocation(program, "uFlip");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile deletes the shader and throws with the driver's log.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }

    private static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link deletes the program and throws with its log.
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("program link failed: " + log);
        }
        return program;
    }

    /** A new texture object of this program's type, with linear filtering and clamped edges. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureType, textures[0]);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride) {
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps its default unit of 0; activating GL_TEXTURE0 is what
        // lets the shader see this texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureType, textureId);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniform1f(flipLocation, target.name().endsWith("YFLIP") ? 1f : 0f);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Client-side buffers are read from their current position. TextureGeometry leaves its
        // buffers at position 0, so drawing starts at the first vertex.
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        // Attributes, texture and program are unbound after drawing so the next drawer starts from
        // neutral GL state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(textureType, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // -1 marks the program deleted; call neither draw nor release on this object after this.
        program = -1;
    }
}
