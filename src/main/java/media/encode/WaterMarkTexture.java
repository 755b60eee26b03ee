/*
 * Draws a bitmap watermark over the video frame with OpenGL ES 2.0. The constructor loads the
 * image named in ParamCache, uploads it as a texture and scales it to the video width. It places
 * the image at a cached fractional position in a pixel-unit orthographic projection. draw renders
 * it with blending, and release frees the GL texture, so all three need a current GL context on
 * the calling thread.
 */
package media.encode;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.core.AppContext;
import screenrec.sdk.core.module.util.FileUtils;
import recorder.engine.media.video.settings.ParamCache;
import base.app.system.util.render.gl.TextureGeometry;
import base.app.system.util.render.gl.TextureOverlay;
import base.app.system.util.render.gl.TextureSpec;
import base.app.system.util.render.gl.TextureUtils;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class WaterMarkTexture {
    public TextureSpec texture;
    public TextureOverlay overlay;

    /**
     * Orthographic projection in pixels with the origin at the bottom-left, so larger y is higher
     * in the frame.
     */
    public float[] projectionMatrix = new float[16];
    public int textureId;

    public void draw() {
        // The constructor leaves overlay null when no bitmap could be loaded.
        if (overlay == null) {
            return;
        }
        // The blend treats colours as already multiplied by alpha. Blending is turned off again at
        // the end so later draws are unaffected.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        // the model matrix is built once from position and scale, then combined with the projection
        if (!overlay.modelMatrixReady) {
            Matrix.setIdentityM(overlay.modelMatrix, 0);
            Matrix.translateM(overlay.modelMatrix, 0, overlay.posX, overlay.posY, 0.0f);
            Matrix.scaleM(overlay.modelMatrix, 0, overlay.scaleX, overlay.scaleY, 1.0f);
            overlay.modelMatrixReady = true;
        }
        Matrix.multiplyMM(overlay.mvpMatrix, 0, projectionMatrix, 0, overlay.modelMatrix, 0);
        TextureGeometry geometry = overlay.geometry;
        texture.draw(overlay.mvpMatrix, geometry.vertexArray, 0, geometry.vertexCount,
                geometry.coordsPerVertex, geometry.vertexStride, TextureUtils.texMatrix,
                geometry.texCoordArray, overlay.textureId, geometry.texCoordStride);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public WaterMarkTexture (int videoWidth, int videoHeight) {
        Bitmap bitmap = null;
        String pngName = ParamCache.getString(100018);
        // Position fractions default to 1.0, and any value outside 0..1 is reset to 1.0; with y
        // growing upward this is the top-right corner.
        float posx = ParamCache.getFloat(100019, 1.0f);
        float posy = ParamCache.getFloat(100020, 1.0f);
        if (posx < 0.0f || posx > 1.0f) {
            posx = 1.0f;
        }
        if (posy < 0.0f || posy > 1.0f) {
            posy = 1.0f;
        }
        // A file path is tried first, then an asset of the same name.
        if (pngName != null && (!pngName.isEmpty())) {
            bitmap = FileUtils.decodeFile(pngName);
            if (bitmap == null) {
                bitmap = FileUtils.decodeAsset(AppContext.getContext(), pngName);
            }
        }
        if (bitmap == null) {
            LogUtil.e("PSR WaterMarkTexture", "getBitmapFromAsset failed.");
            return;
        }
        textureId = TextureUtils.createTexture(bitmap);
        texture = new TextureSpec(TextureSpec.TextureTarget.TEXTURE_2D);
        TextureGeometry geometry = new TextureGeometry(TextureGeometry.Shape.RECTANGLE);
        overlay = new TextureOverlay(geometry);
        LogUtil.d("PSR WaterMarkTexture", "width:"+videoWidth+", height:"+videoHeight);
        LogUtil.d("PSR WaterMarkTexture", "Bitmap Size:"+bitmap.getWidth()+", "+bitmap.getHeight());
        // Size scales with video width against a 960-pixel base: at width 1920, a 100x40 bitmap
        // becomes 200x80.
        float ratio = 1.0f * videoWidth/960;
        float bitmapWidth = bitmap.getWidth()*ratio;
        float bitmapHeight = bitmap.getHeight()*ratio;
        overlay.setSize(bitmapWidth, bitmapHeight);
        float upRightX = videoWidth*posx;
        float upRightY = videoHeight*posy;
        // The anchor is moved half the scaled size inward. With width 1920, posx 1.0 and a
        // 200-wide mark, x becomes 1820; with posx 0, 0 is not above 100, so x becomes 100.
        if (upRightX > bitmapWidth/2) {
            upRightX = upRightX - bitmapWidth/2;
        } else {
            upRightX = upRightX + bitmapWidth/2;
        }
        if (upRightY > bitmapHeight/2) {
            upRightY = upRightY - bitmapHeight/2;
        } else {
            upRightY = upRightY + bitmapHeight/2;
        }
        overlay.setPosition(upRightX, upRightY);
        overlay.setTexture(textureId);
        Matrix.orthoM(projectionMatrix, 0, 0, videoWidth, 0, videoHeight, -1, 1);
        // The bitmap is recycled once the texture holds its pixels.
        bitmap.recycle();
    }

    public void release()
    {
        LogUtil.d("PSR WaterMarkTexture", "release");
        if (texture != null)
        {
            texture.release();
        }
        texture = null;
        if (textureId != -1)
        {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // After this, a second release deletes nothing.
        textureId = -1;
    }
}
