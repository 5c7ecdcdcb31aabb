/*
 * Builds one textured quad for OpenGL ES 1.0 and draws it. One of the three create methods fills
 * the shared vertex and texture-coordinate arrays, copies them into direct buffers and keeps those
 * buffers in fields. Either draw method then points GL at those buffers and renders the quad as a
 * four-vertex triangle strip. A create call must come before any draw, and each later create call
 * replaces the quad that the next draw uses.
 */
package calmerel.jubeat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {

	// 頂点座標の指定に用いる配列。普通はfloatで作るがここではint
	int vertices[] = new int[12];

	// テクスチャ座標の定義
	float vertices2[] = new float[8];

	// 頂点座標を格納するバッファの宣言
	private IntBuffer mVertexBuffer;

	// テクスチャ座標を格納するバッファの宣言
	private FloatBuffer mTextureBuffer;

	// 頂点座標とテクスチャ全体を参照するテクスチャ座標を設定
	public void GLTextureCreate(int uex, int uey, int sitax, int sitay, int z) {

		// 頂点座標の配列の構成
		vertices[0] = uex; // 左上
		// Vertices 0 and 1 share y = sitay and vertices 2 and 3 share y = uey, so the strip's
		// triangles (0,1,2) and (1,2,3) fill the rectangle between x = uex and x = sitax. The ints
		// are read as GL_FIXED, which is 16.16 fixed point, so 65536 means 1.0 unit.
		vertices[1] = sitay;
		vertices[2] = z;
		vertices[3] = sitax; // 右上
		vertices[4] = sitay;
		vertices[5] = z;
		vertices[6] = uex; // 左下
		vertices[7] = uey;
		vertices[8] = z;
		vertices[9] = sitax; // 右下
		vertices[10] = uey;
		vertices[11] = z;
		// 参照するテクスチャの頂点座標の定義
		vertices2[0] = 0.0f; // 左下
		// The sitay edge samples t = 1 and the uey edge samples t = 0, across the full texture
		// width s = 0 to 1.
		vertices2[1] = 1.0f;
		vertices2[2] = 1.0f; // 右上
		vertices2[3] = 1.0f;
		vertices2[4] = 0.0f; // 左上
		vertices2[5] = 0.0f;
		vertices2[6] = 1.0f; // 右下
		vertices2[7] = 0.0f;
		// 頂点座標をバッファに格納
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		// GL's pointer calls read the data in place, so it is kept in a direct buffer in the
		// platform's byte order.
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asIntBuffer();
		mVertexBuffer.put(vertices);
		// put leaves the position at the end, and rewinding to 0 makes GL read from the first
		// coordinate.
		mVertexBuffer.position(0);

		// テクスチャ座標をバッファに格納
		ByteBuffer tbb = ByteBuffer.allocateDirect(vertices2.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTextureBuffer = tbb.asFloatBuffer();
		mTextureBuffer.put(vertices2);
		mTextureBuffer.position(0);
	}

	/**
	 * Builds the same quad, but s covers only slot num of a horizontal row of equal-width slots,
	 * while t keeps the full height from 0 to 1.
	 */
	public void GLTextureCreate(int uex, int uey, int sitax, int sitay, int z, int num, int zero) {

		// 頂点座標の配列の構成
		vertices[0] = uex; // 左上
		vertices[1] = sitay;
		vertices[2] = z;
		vertices[3] = sitax; // 右上
		vertices[4] = sitay;
		vertices[5] = z;
		vertices[6] = uex; // 左下
		vertices[7] = uey;
		vertices[8] = z;
		vertices[9] = sitax; // 右下
		vertices[10] = uey;
		vertices[11] = z;
		// 参照するテクスチャの頂点座標の定義 (横に並んだ文字のnum番目を切り出す)
		float bairitu=0;
		// zero picks the slot width in texels of a 256-wide texture: 24 for 0 and 25.6 for 1, and
		// ten slots of 25.6 fill exactly 256. Any other value leaves the width at 0, so every s is
		// 0.
		if(zero==0){
			bairitu=24;
		}else if(zero==1){
			bairitu=25.6f;
		}
		// Example: zero 1 and num 3 give s from 3*25.6/256 = 0.3 to 0.4, and zero 0 and num 2 give
		// s from 48/256 = 0.1875 to 0.28125.
		vertices2[0] = num*bairitu/256.0f; // 左下
		vertices2[1] = 1.0f;
		vertices2[2] = (num+1)*bairitu/256.0f; // 右上
		vertices2[3] = 1.0f;
		vertices2[4] = num*bairitu/256.0f; // 左上
		vertices2[5] = 0.0f;
		vertices2[6] = (num+1)*bairitu/256.0f; // 右下
		vertices2[7] = 0.0f;
		// 頂点座標をバッファに格納
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asIntBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		// テクスチャ座標をバッファに格納
		ByteBuffer tbb = ByteBuffer.allocateDirect(vertices2.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTextureBuffer = tbb.asFloatBuffer();
		mTextureBuffer.put(vertices2);
		mTextureBuffer.position(0);
	}

	/**
	 * Cuts cell num from a size×size grid over the texture, counted left to right and then down:
	 * the column is num%size and the row is num/size. A size of 0 throws ArithmeticException at
	 * the first modulo.
	 */
	public void GLTextureCreateNum(int uex, int uey, int sitax, int sitay, int z, int num, int size) {

		// 頂点座標の配列の構成
		vertices[0] = uex; // 左上
		vertices[1] = sitay;
		vertices[2] = z;
		vertices[3] = sitax; // 右上
		vertices[4] = sitay;
		vertices[5] = z;
		vertices[6] = uex; // 左下
		vertices[7] = uey;
		vertices[8] = z;
		vertices[9] = sitax; // 右下
		vertices[10] = uey;
		vertices[11] = z;
		// 参照するテクスチャの頂点座標の定義 (size×sizeの格子のnum番目を切り出す)
		vertices2[0] = (num%size) / (float) size; // 左下
		// Example: size 4 and num 6 give column 2 and row 1, so s runs from 0.5 to 0.75, the sitay
		// edge gets t = 0.5 and the uey edge gets t = 0.25.
		vertices2[1] = (num/size+1) / (float) size;
		vertices2[2] = (num%size+1) / (float) size; // 右上
		vertices2[3] = (num/size+1) / (float) size;
		vertices2[4] = (num%size) / (float) size; // 左上
		vertices2[5] = (num/size) / (float) size;
		vertices2[6] = (num%size+1) / (float) size; // 右下
		vertices2[7] = (num/size) / (float) size;
		// 頂点座標をバッファに格納
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asIntBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		// テクスチャ座標をバッファに格納
		ByteBuffer tbb = ByteBuffer.allocateDirect(vertices2.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTextureBuffer = tbb.asFloatBuffer();
		mTextureBuffer.put(vertices2);
		mTextureBuffer.position(0);
	}

	// 描画
	public void draw(GL10 gl, int textureno, float alpha) {
		// テクスチャをbindし、拡大・縮小時のフィルタを線形補間に設定して色を指定します。
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureno);
		// Filters are state of the bound texture object, so they are set on textureno itself, and
		// linear filtering is used for both enlarging and shrinking.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		// This constant color applies because the color array is disabled below, and under GL's
		// default GL_MODULATE environment alpha scales the texture's opacity.
		gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);

		// 描画するテクスチャをbindします。
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureno);
		// 頂点座標配列の描画色指定を無効化します
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// 頂点座標配列を有効化します。
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// 描画するテクスチャ座標配列を有効化します。
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// 頂点座標配列を設定します。
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);

		// テクスチャ座標配列を設定します。
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		// 四角形なのでGL_TRIANGLE_STRIPで4点指定して描画します。
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

	}


	// 描画
	public void draw(GL10 gl, int textureno) {
		// テクスチャをbindし、拡大・縮小時のフィルタを線形補間に設定して色を指定します。
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureno);
		// Follows the same steps as the alpha version with alpha fixed at 1, so the texture is
		// drawn at full opacity.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// 描画するテクスチャをbindします。
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureno);
		// 頂点座標配列の描画色指定を無効化します
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// 頂点座標配列を有効化します。
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// 描画するテクスチャ座標配列を有効化します。
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// 頂点座標配列を設定します。
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);

		// テクスチャ座標配列を設定します。
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		// 四角形なのでGL_TRIANGLE_STRIPで4点指定して描画します。
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

}
