package calmerel.jubeat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Square {

	private IntBuffer mVertexBuffer; // バッファ
	private IntBuffer mColorBuffer;	 // バッファ

	int vertices[] = new int[12];
	int colors[] = new int[16];
	
	/**
	 * Corners are listed in triangle-strip order (uex,sitay), (sitax,sitay), (uex,uey),
	 * (sitax,uey), so the 4 vertices make two triangles covering the rectangle. All values are
	 * GL_FIXED 16.16, where 65536 is 1.0, and that includes the colors.
	 */
	public void SquareCreate(int uex,int uey,int sitax,int sitay,int z,int a,int r,int g,int b) {
		vertices[0] = uex;
		vertices[1] = sitay;
		vertices[2] = z;
		vertices[3] = sitax;
		vertices[4] = sitay;
		vertices[5] = z;
		vertices[6] = uex;
		vertices[7] = uey;
		vertices[8] = z;
		vertices[9] = sitax;
		vertices[10] = uey;
		vertices[11] = z;
		colors[0] = r; /* red */
		colors[1] = g;
		colors[2] = b;
		colors[3] = a;
		colors[4] = r; /* red */
		colors[5] = g;
		colors[6] = b;
		colors[7] = a;
		colors[8] = r; /* red */
		colors[9] = g;
		colors[10] = b;
		colors[11] = a;
		colors[12] = r; /* red */
		colors[13] = g;
		colors[14] = b;
		colors[15] = a;

		// GL reads client arrays from direct buffers in native byte order. position(0) makes it
		// read from the first element.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); // (# of coordinate values * 4bytes per fixed)
		vbb.order(ByteOrder.nativeOrder()); 
		mVertexBuffer = vbb.asIntBuffer(); // バッファ
		mVertexBuffer.put(vertices); // バッファ pointing
		((Buffer) mVertexBuffer).position(0); // バッファ pointing settings
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4); // (# of coordinate values * 4bytes per fixed)
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asIntBuffer();
		mColorBuffer.put(colors);
		((Buffer) mColorBuffer).position(0);
	}
	
	/**
	 * SquareCreate must run first, or the buffers are null.
	 */
	public void draw(GL10 gl) {

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// Texture coordinates are turned off so an array left enabled by other drawing is not read
		// for these vertices.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Set the vertex buffer to be drawn
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
		// Set the color buffer
		gl.glColorPointer(4, GL10.GL_FIXED, 0, mColorBuffer);

		// Draw the vertices as triangle strip
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
