/*
 * Stand-in for GLSurfaceView's GL thread and the GPU, which call the renderer on a device.
 * setRenderer starts a thread that waits for the view's size, calls onSurfaceCreated and
 * onSurfaceChanged, then onDrawFrame about 60 times a second with a GL10 that draws nothing and
 * hands out texture names. The thread ends when the view leaves its window or Robolectric resets.
 * onPause and onResume do nothing, as in Robolectric's own shadow, which this one extends.
 */
package calmerel.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

	@RealObject private GLSurfaceView view;
	private volatile Thread glThread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		Object application = ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "application");
		glThread = new Thread(() -> drive(renderer, application), "GLThread stand-in");
		glThread.setDaemon(true);
		glThread.start();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		glThread = null;
	}

	private void drive(GLSurfaceView.Renderer renderer, Object application) {
		GL10 gl = noDrawingGl();
		int width = 0, height = 0;
		boolean created = false;
		// A new test or a reset sets another application.
		while (glThread == Thread.currentThread()
				&& ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "application") == application) {
			if (view.getWidth() > 0 && view.getHeight() > 0) {
				if (!created) {
					renderer.onSurfaceCreated(gl, null);
					created = true;
				}
				if (view.getWidth() != width || view.getHeight() != height) {
					width = view.getWidth();
					height = view.getHeight();
					renderer.onSurfaceChanged(gl, width, height);
				}
				renderer.onDrawFrame(gl);
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Every call does nothing and returns zero, but glGenTextures, which gives out new names. */
	private static GL10 noDrawingGl() {
		AtomicInteger names = new AtomicInteger();
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int[] textures = (int[]) args[1];
						for (int i = 0; i < (int) args[0]; i++) {
							textures[(int) args[2] + i] = names.incrementAndGet();
						}
					}
					Class<?> type = method.getReturnType();
					return type == void.class ? null : ReflectionHelpers.defaultValueForType(type.getName());
				});
	}
}
