/*
 * Holds the placement of one textured quad: its geometry, centre, scale, texture id and the
 * matrices used to draw it.
 */
package base.app.system.util.render.gl;

/**
 * A textured quad placed in the frame: its centre at (posX, posY), scaled to (scaleX, scaleY).
 */
public class TextureOverlay {
    public final TextureGeometry geometry;
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    /**
     * setSize and setPosition clear this, so a modelMatrix built before the change is known to be
     * stale; setTexture leaves it set.
     */
    public boolean modelMatrixReady;
    public float posX;
    public float posY;
    public float scaleX = 1f;
    /**
     * With the unit-square RECTANGLE geometry, a scale of 200 by 100 gives a quad 200 by 100 units
     * in size.
     */
    public float scaleY = 1f;
    /**
     * Stays -1 until setTexture is called.
     */
    public int textureId = -1;

    public TextureOverlay(TextureGeometry geometry) {
        this.geometry = geometry;
    }

    public void setSize(float width, float height) {
        scaleX = width;
        scaleY = height;
        modelMatrixReady = false;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
        modelMatrixReady = false;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }
}
