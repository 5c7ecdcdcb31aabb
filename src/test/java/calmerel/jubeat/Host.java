package calmerel.jubeat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the device's part for Main under Robolectric, as a person would: taps, keys, menus, dialogs,
 * the settings screen, leaving the app and coming back. Used by Launch and the tests.
 */
class Host {

	static final Charset CHART = Charset.forName("windows-31j");

	ActivityController<Main> main;
	ActivityController<MenuList> settings;
	JubeatView view;

	static File chartFolder() {
		return new File(Environment.getExternalStorageDirectory(), "jubeat_viewer");
	}

	/** Writes a chart file (or any file) into the chart folder, in the charts' encoding. */
	static File write(String name, String... lines) throws IOException {
		File file = new File(chartFolder(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(CHART));
		return file;
	}

	/** Writes a silent song of that length beside the charts. */
	static void song(String name, double seconds) throws IOException {
		chartFolder().mkdirs();
		AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
		int frames = (int) (8000 * seconds);
		byte[] silence = new byte[frames];
		Arrays.fill(silence, (byte) 128);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, frames),
				AudioFileFormat.Type.WAVE, new File(chartFolder(), name));
	}

	/** Builds Main through its whole start and waits for the song list. */
	Host start() {
		chartFolder().mkdirs();
		main = Robolectric.buildActivity(Main.class).setup();
		view = (JubeatView) ((FrameLayout) main.get().findViewById(10)).getChildAt(0);
		settle();
		return this;
	}

	/** Lets the main looper and the game and GL threads run until the screen has been drawn. */
	void settle() {
		long end = System.currentTimeMillis() + 5000;
		waitFor(100);
		while (System.currentTimeMillis() < end && !(view.mRenderer.gamen == view.gamen
				&& view.mRenderer.init == 0 && (view.gamen != JubeatView.GAMEN_LIST || ReflectionHelpers.<Integer>getField(view, "init2") == 0))) {
			waitFor(10);
		}
	}

	void waitFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** A finger down on the game screen, held for a moment, then lifted. */
	void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		waitFor(40);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** The song list's entries. */
	List<Music> musics() {
		return ReflectionHelpers.getField(view, "musics");
	}

	/** The y of the song list's row that shows this name, or this chart file's. */
	int row(String name) {
		List<Music> musics = musics();
		for (int i = 0; i < musics.size(); i++) {
			if (musics.get(i).name.equals(name) || musics.get(i).filepath.endsWith("/" + name)) {
				return i * 50 + 25;
			}
		}
		throw new IllegalStateException(name + " is not listed");
	}

	/** Opens that chart's page and presses START. */
	void play(String name) {
		tap(240, row(name));
		tap(240, 300);
	}

	/** Taps a panel once the play has come near that frame of the chart. */
	void tapAt(int frame, int x, int y) throws InterruptedException {
		while (ReflectionHelpers.<Integer>getField(view, "count") < frame - 1) {
			Thread.sleep(2);
		}
		tap(x, y);
	}

	/** Waits until the game shows that screen. */
	void waitForScreen(int gamen, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (view.gamen != gamen && System.currentTimeMillis() < end) {
			waitFor(20);
		}
		settle();
	}

	/** The back key: it closes the settings screen when that is open. */
	void back() {
		if (settings != null) {
			settings.pause().stop().destroy();
			settings = null;
			main.restart().start().resume();
		} else {
			main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Opens the options menu and picks the item of that title. */
	void menu(String title) {
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				Intent next = shadowOf(main.get()).getNextStartedActivity();
				if (next != null) {
					main.pause();
					settings = Robolectric.buildActivity(MenuList.class, next).setup();
					main.stop();
				}
				settle();
				return;
			}
		}
		throw new IllegalStateException("no menu item " + title + " on screen " + view.gamen);
	}

	/** Picks the item or the button of that text in the open dialog. */
	void dialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			throw new IllegalStateException("no dialog is open");
		}
		ShadowAlertDialog shadow = shadowOf(dialog);
		int item = dialog.getListView() == null ? -1 : Arrays.asList(shadow.getItems()).indexOf(text);
		if (item >= 0) {
			shadow.clickOnItem(item);
		} else {
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				if (dialog.getButton(which) != null && text.contentEquals(dialog.getButton(which).getText())) {
					dialog.getButton(which).performClick();
				}
			}
		}
		settle();
	}

	/** Changes a setting on the open settings screen, as its dialog does. */
	void set(String key, String value) {
		Preference preference = settings.get().findPreference(key);
		if (preference instanceof ListPreference) {
			((ListPreference) preference).setValue(value);
		} else if (preference instanceof EditTextPreference) {
			((EditTextPreference) preference).setText(value);
		} else if (preference instanceof CheckBoxPreference) {
			((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
		}
		settle();
	}

	/** Leaves the app and comes back. */
	void pause() {
		main.pause().stop();
		waitFor(200);
		main.restart().start().resume();
		settle();
	}

	/** The settings screen's titles and summaries, or the game screen's number. */
	String describe() {
		if (settings != null) {
			StringBuilder sb = new StringBuilder("settings");
			describe(settings.get().getPreferenceScreen(), sb);
			return sb.toString();
		}
		String text = "screen " + view.gamen;
		if (view.gamen == JubeatView.GAMEN_PLAY) {
			text += " score " + view.score + " combo " + view.combo + " gauge " + view.bonus;
		} else if (view.gamen == JubeatView.GAMEN_LIST) {
			text += " clear lamps " + view.mRenderer.clearlight2;
		}
		return text;
	}

	private void describe(PreferenceGroup group, StringBuilder sb) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) {
				describe((PreferenceGroup) p, sb);
			} else {
				sb.append("\n  ").append(p.getTitle()).append(": ").append(p.getSummary());
			}
		}
	}

	/** Writes the screen's bitmap, on the GL clear colour, as a PNG. */
	void writeScreen(File file) throws IOException {
		Bitmap screen = view.mRenderer.texturebmp;
		Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawRGB(249, 249, 209);
		if (screen != null) {
			canvas.drawBitmap(screen, 0, 0, null);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			out.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	/** Leaves the app for good, so that the game and GL threads end. */
	void close() {
		if (main == null) {
			return;
		}
		if (settings != null) {
			settings.pause().stop().destroy();
		}
		main.pause().stop().destroy();
	}
}
