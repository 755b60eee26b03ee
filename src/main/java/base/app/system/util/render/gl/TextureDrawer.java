package base.app.system.util.render.gl;

import android.opengl.Matrix;

/**
 * Draws a whole texture over the whole viewport with a TextureSpec program.
 */
public class TextureDrawer {
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    public TextureSpec program;
    private final TextureGeometry geometry = new TextureGeometry(TextureGeometry.Shape.FULL_RECTANGLE);

    public TextureDrawer(TextureSpec program) {
        this.program = program;
    }

    public int createTexture() {
        return program.createTextureObject();
    }

    public void draw(int textureId, float[] texMatrix) {
        program.draw(IDENTITY, geometry.vertexArray, 0, geometry.vertexCount, geometry.coordsPerVertex,
                geometry.vertexStride, texMatrix, geometry.texCoordArray, textureId, geometry.texCoordStride);
    }

    /** Deletes the program too when the GL context is still current. */
    public void release(boolean deleteProgram) {
        if (program != null && deleteProgram) {
            program.release();
        }
        program = null;
    }
}
