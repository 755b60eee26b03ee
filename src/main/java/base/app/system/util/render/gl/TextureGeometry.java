package base.app.system.util.render.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertices and texture coordinates of a quad drawn as a triangle strip: a unit square around the
 * origin (RECTANGLE, for a bitmap overlay: its top row, t = 0 in GLUtils.texImage2D, at the top),
 * or the whole viewport (FULL_RECTANGLE).
 */
public class TextureGeometry {
    public enum Shape { RECTANGLE, FULL_RECTANGLE }

    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] BITMAP_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public final FloatBuffer vertexArray;
    public final FloatBuffer texCoordArray;
    public final int coordsPerVertex = 2;
    public final int vertexStride = coordsPerVertex * 4;
    public final int vertexCount = 4;
    public final int texCoordStride = 2 * 4;

    public TextureGeometry(Shape shape) {
        float half = shape == Shape.RECTANGLE ? 0.5f : 1f;
        vertexArray = floats(new float[]{-half, -half, half, -half, -half, half, half, half});
        texCoordArray = floats(shape == Shape.RECTANGLE ? BITMAP_TEX_COORDS : TEX_COORDS);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
