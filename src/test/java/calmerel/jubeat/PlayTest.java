/*
 * Plays a short generated chart end to end through Host. The first test writes a two-second silent
 * song and a chart, starts Main, taps both notes near their frames, and checks the judgements, the
 * combo, the score file named by the chart's MD5 and the list's clear lamp. The second sets the
 * playback rate to 150 and expects no score file. The third opens four broken charts in turn and
 * checks each one's error code, going back to the list in between.
 */
package calmerel.jubeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * A fresh Host per test; close stops Main after each test so its game and GL threads end
	 * before the next one starts.
	 */
	Host host = new Host();

	@After
	public void close() {
		host.close();
	}

	/** 240 bpm: a part lasts 60 frames; notes on panel 0 at frame 60 and panel 15 at frame 90. */
	static File chart() throws Exception {
		Host.song("song.wav", 2);
		// At 240 bpm a part of 16 slots spans 60 frames, so a slot is 3.75 frames. ① in the second
		// part falls on frame 60, and ⑨, the ninth slot, falls on 60 + 8 × 3.75 = 90.
		return Host.write("play.txt", "演奏テスト", "song.wav", "5", "/ コメント", "240", "0",
				"-", "□□□□", "□□□□", "□□□□", "□□□□",
				"-", "①□□□", "□□□□", "□□□□", "□□□⑨");
	}

	@Test
	public void tapsAreJudgedAndTheBestScoreIsSavedAndListed() throws Exception {
		File chart = chart();
		host.start();
		host.play("演奏テスト");
		assertEquals(JubeatView.GAMEN_PLAY, host.view.gamen);
		// The two points lie in the top-left and bottom-right panels. tapAt fires one frame before
		// each note, so the 40 ms hold lands inside the judgement window.
		host.tapAt(60, 60, 220);
		host.tapAt(90, 420, 580);
		host.waitForScreen(JubeatView.GAMEN_RESULT, 5000);

		assertEquals(JubeatView.GAMEN_RESULT, host.view.gamen);
		int[] counts = host.view.hanteicount;
		// Counts any of the first three judgement grades, since real-time timing decides which one
		// each tap gets.
		assertEquals(2, counts[0] + counts[1] + counts[2]);
		assertEquals(2, host.view.combo);
		Context context = RuntimeEnvironment.getApplication();
		String md5 = MD5.crypt(new FileInputStream(chart));
		assertTrue(new File(context.getFilesDir(), md5).exists());
		Score saved = new Score(context, md5);
		assertEquals(host.view.score, saved.bestscore);
		assertTrue(saved.fullcombo);

		// On the result screen this tap returns to the song list.
		host.tap(240, 400);
		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
		// List rows are 50 px high, so dividing the row's centre y by 50 gives the entry's index.
		int row = host.row("演奏テスト") / 50;
		assertEquals(Integer.valueOf(4), host.view.mRenderer.clearlight2.get(row));
		// The rank letter's cell at the row's left is drawn.
		assertTrue(host.view.mRenderer.texturebmp.getPixel(25, row * 50 + 25) != 0);
	}

	@Test
	public void noScoreIsSavedAtAnotherPlaybackRate() throws Exception {
		chart();
		Context context = RuntimeEnvironment.getApplication();
		// Stored before start so Main reads the new rate. Nothing is tapped, so the play runs
		// through to the result screen.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("edit3_preference", "150").commit();
		host.start();
		host.play("演奏テスト");
		host.waitForScreen(JubeatView.GAMEN_RESULT, 5000);

		assertEquals(JubeatView.GAMEN_RESULT, host.view.gamen);
		assertEquals(0, context.getFilesDir().list().length);
	}

	@Test
	public void badChartsAndSongsShowTheirOwnError() throws Exception {
		Host.song("song.wav", 1);
		Host.write("a.txt", "曲なし", "missing.wav", "1", "120", "0", "-", "①□□□", "□□□□", "□□□□", "□□□□");
		Host.write("b.txt", "短い行", "song.wav", "1", "120", "0", "-", "①□", "□□□□", "□□□□", "□□□□");
		File gone = Host.write("c.txt", "消えた譜面", "song.wav", "1", "120", "0", "-", "①□□□", "□□□□", "□□□□", "□□□□");
		Host.write("d.txt", "テンポ不正", "song.wav", "1", "速い", "0", "-", "①□□□", "□□□□", "□□□□", "□□□□");
		host.start();

		String[] titles = {"曲なし", "短い行", "消えた譜面", "テンポ不正"};
		// c.txt is listed at start but deleted after its page opens, which gives ERROR_NOHUMEN.
		// The short row and the non-numeric tempo both give ERROR_INVALIDHUMEN.
		int[] errors = {host.view.ERROR_NOMUSIC, host.view.ERROR_INVALIDHUMEN, host.view.ERROR_NOHUMEN, host.view.ERROR_INVALIDHUMEN};
		for (int i = 0; i < titles.length; i++) {
			host.tap(240, host.row(titles[i]));
			if (i == 2) {
				assertTrue(gone.delete());
			}
			host.tap(240, 300);
			host.waitForScreen(JubeatView.GAMEN_ERROR, 2000);
			assertEquals(titles[i], JubeatView.GAMEN_ERROR, host.view.gamen);
			assertEquals(titles[i], errors[i], host.view.errorcode);

			// Leaving the error screen must reset errorcode to 0, or the next chart's check would
			// see a stale code.
			host.tap(240, 400);
			assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
			assertEquals(0, host.view.errorcode);
		}
	}
}
