/*
 * Drives Main's screens through Host as a player would. It covers song-list paging and folders,
 * the chart page, the settings screen and its effect on the next play, the score deletion dialogs'
 * scopes, the play menu, and leaving and returning to the app. Each test writes its own charts
 * before start, and close after each test ends the threads.
 */
package calmerel.jubeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Host host = new Host();
	Context context = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		host.close();
	}

	/**
	 * Reads a private int field of the view by name.
	 */
	int field(String name) {
		return ReflectionHelpers.<Integer>getField(host.view, name);
	}

	@Test
	public void songListTurnsPagesAndOpensFolders() throws Exception {
		for (int i = 1; i <= 16; i++) {
			// A title, song and difficulty are enough for a chart to be listed.
			Host.write(String.format("%02d.txt", i), "曲" + i, "song.wav", "1");
		}
		Host.write("dir/in.txt", "中の曲", "song.wav", "1");
		host.start();
		// 800 px hold 14 rows and the pager: a folder and 16 charts make two pages.
		assertEquals(17, host.musics().size());
		assertEquals("dir", host.musics().get(0).name);

		// The pager's right half goes to page 2, which holds 17 − 14 = 3 entries.
		host.tap(400, 760);
		assertEquals(2, field("nowpage"));
		assertEquals(3, field("nowonepage"));
		// The first row of page 2 is entry 14, and tapping it opens that chart's page.
		host.tap(240, 25);
		assertEquals(JubeatView.GAMEN_KAKUNIN, host.view.gamen);
		assertEquals(host.musics().get(14), host.view.nowmusic);
		host.back();
		host.tap(400, 760);
		// The pager's left half returns to page 1 with its 14 entries.
		host.tap(80, 760);
		assertEquals(1, field("nowpage"));
		assertEquals(14, field("nowonepage"));

		// Entering the folder lists ".." first. Tapping it, or pressing back, climbs out to depth
		// 0.
		host.tap(240, host.row("dir"));
		assertEquals(1, host.view.pathdepth);
		assertEquals("..", host.musics().get(0).name);
		assertEquals("中の曲", host.musics().get(1).name);
		host.tap(240, 25);
		assertEquals(0, host.view.pathdepth);
		assertEquals(17, host.musics().size());
		host.tap(240, host.row("dir"));
		host.back();
		assertEquals(0, host.view.pathdepth);
		assertEquals("dir", host.musics().get(0).name);

		// Rebuilding the list leaves no chart file open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 3; i++) {
			host.tap(240, host.row("dir"));
			host.back();
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 16);

		// A tap while the game thread is still rebuilding the list does nothing.
		long t = SystemClock.uptimeMillis();
		// The two taps are sent without waiting. The second, on row 1, arrives while the folder
		// list is being rebuilt; had it been taken, it would have opened the folder's chart.
		for (int y : new int[] {host.row("dir"), 75}) {
			host.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y, 0));
			host.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, y, 0));
		}
		host.settle();
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
		assertEquals(1, host.view.pathdepth);
	}

	@Test
	public void chartPageShowsTheChartAndGoesBack() throws Exception {
		File scored = Host.write("a.txt", "春の曲", "song.wav", "7");
		Host.write("b.txt", "秋の曲", "song.wav", "3");
		// A Score read from a file that does not exist, given a best and saved under a.txt's MD5.
		Score score = new Score(context, "none");
		score.bestscore = 123456;
		score.Save(context, MD5.crypt(new FileInputStream(scored)), "春の曲");
		host.start();

		host.tap(240, host.row("秋の曲"));
		assertEquals(JubeatView.GAMEN_KAKUNIN, host.view.gamen);
		assertEquals(3, host.view.nowmusic.difficulty);
		assertEquals(-1, host.view.nowmusic.score.bestscore);
		// This tap on the chart page returns to the list, as does the back key later.
		host.tap(240, 600);
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);

		host.tap(240, host.row("春の曲"));
		assertEquals(123456, host.view.nowmusic.score.bestscore);
		host.back();
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
	}

	String summary(String key) {
		return host.settings.get().findPreference(key).getSummary().toString();
	}

	@Test
	public void settingsShowStoredValuesKeepTheRateInRangeAndApplyOnReturn() throws Exception {
		Host.song("song.wav", 2);
		Host.write("a.txt", "曲", "song.wav", "1", "120", "0", "-", "①□□□", "□□□□", "□□□□", "□□□□");
		host.start();
		host.menu("設定");
		assertNotNull(host.settings);
		assertEquals("花", summary("list_preference"));
		assertEquals("NORMAL", summary("list5_preference"));
		assertEquals("100%", summary("edit3_preference"));
		assertEquals("無し", ((ListPreference) host.settings.get().findPreference("list6_preference")).getValue());
		// 300 is held to 200% and 10 to 50%, and it is stored as "50". An empty value shows 100%.
		host.set("edit3_preference", "300");
		assertEquals("200%", summary("edit3_preference"));
		host.set("edit3_preference", "10");
		assertEquals("50%", summary("edit3_preference"));
		assertEquals("50", PreferenceManager.getDefaultSharedPreferences(context).getString("edit3_preference", ""));
		host.set("edit3_preference", "");
		assertEquals("100%", summary("edit3_preference"));
		host.set("list5_preference", "IIDX-HARD");
		host.set("list4_preference", "V-MIRROR");
		assertEquals("V-MIRROR", summary("list4_preference"));
		host.back();
		// Back applies the settings: IIDX-HARD gives gageoption 2, and V-MIRROR gives notesoption
		// 1.
		assertEquals(2, host.view.gageoption);
		assertEquals(1, host.view.notesoption);

		host.tap(240, host.row("曲"));
		host.menu("設定");
		assertNotNull(host.settings);
		host.back();
		// Settings opened from the chart page return to that page.
		assertEquals(JubeatView.GAMEN_KAKUNIN, host.view.gamen);
		host.tap(240, 300);
		// The IIDX-HARD gauge starts the play at 5000.
		assertEquals(5000, host.view.bonus);
		// With V-MIRROR, the top-left note at frame 0 ends on panel 3.
		assertEquals(List.of(0), RulesTest.frames(host.view, 3));
		host.menu("戻る");

		// Leaving the app after the settings screen starts again at the song list.
		host.tap(240, host.row("曲"));
		// Leaving the app from the chart page comes back to the list.
		host.pause();
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
	}

	@Test
	public void scoreDeletionDeletesJustTheScoresOfItsScope() throws Exception {
		// Two charts share a title and the third has its own. names holds each chart's MD5, which
		// is its score file's name.
		File[] charts = {
				Host.write("a.txt", "同じ曲", "song.wav", "1"),
				Host.write("b.txt", "同じ曲", "song.wav", "2"),
				Host.write("c.txt", "別の曲", "song.wav", "1")};
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = MD5.crypt(new FileInputStream(charts[i]));
		}
		host.start();
		host.tap(240, host.row("a.txt"));
		// The last two: a choice that is cancelled, then OK on the item the dialog preselects.
		String[] scopes = {"同名タイトルのスコア全て", "この譜面以外の同名タイトルのスコア", "全曲のスコアデータ", "この譜面のスコア", "全曲のスコアデータ", null};
		boolean[][] kept = {{false, false, true}, {true, false, true}, {false, false, false}, {false, true, true}, {true, true, true}, {true, false, true}};
		for (int s = 0; s < scopes.length; s++) {
			for (int i = 0; i < 3; i++) {
				// All three score files are rewritten before each round, so each scope starts from
				// the same state.
				new Score(context, names[i]).Save(context, names[i], i < 2 ? "同じ曲" : "別の曲");
			}
			host.menu("スコア消去");
			if (scopes[s] != null) {
				host.dialog(scopes[s]);
			}
			host.dialog("OK");
			// Round 4 answers the last question with いいえ, so nothing is deleted. Every other round
			// answers はい.
			host.dialog(s == 4 ? "いいえ" : "はい");
			for (int i = 0; i < 3; i++) {
				assertEquals("scope " + s + " chart " + i, kept[s][i], new File(context.getFilesDir(), names[i]).exists());
			}
		}
	}

	@Test
	public void playMenuRestartsTheChartOrStopsTheSong() throws Exception {
		PlayTest.chart();
		host.start();
		host.play("演奏テスト");
		host.tapAt(60, 60, 220);
		assertEquals(1, host.view.combo);

		host.menu("最初から");
		// Restarting sends the play back before the first note, and clears the combo and judgement
		// counts.
		assertTrue(field("count") < 60);
		assertEquals(0, host.view.combo);
		assertEquals(0, host.view.hanteicount[0] + host.view.hanteicount[1] + host.view.hanteicount[2]);
		assertEquals(JubeatView.GAMEN_PLAY, host.view.gamen);

		host.menu("戻る");
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
		// The test takes -12345 from GetAudioTime to mean the song is stopped.
		assertEquals(-12345, host.view.GetAudioTime());
	}

	@Test
	public void leavingStopsTheSongAndTheGameThreadAndComingBackShowsTheList() throws Exception {
		PlayTest.chart();
		host.start();
		host.play("演奏テスト");
		// Keeps the game thread from before leaving, so its end can be joined.
		Thread game = ReflectionHelpers.getField(host.view, "thread");

		host.main.pause().stop();
		game.join(1000);
		assertFalse(game.isAlive());
		assertEquals(-12345, host.view.GetAudioTime());

		host.main.restart().start().resume();
		host.settle();
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
		// Coming back starts a new game thread.
		assertTrue(ReflectionHelpers.<Thread>getField(host.view, "thread").isAlive());
	}
}
