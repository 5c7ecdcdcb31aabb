/*
 * Checks the game's rules directly on its objects. It covers Mass judging of taps and holds,
 * ScoreAdd's combo and the four gauge modes, and the result screen's colours and saved lamps. It
 * also covers Score file parsing and saving, the renderer's frame-count digits and chart parsing.
 * Most tests build a JubeatView, call Destruct, then drive ScoreAdd or Construct on it themselves.
 * Only the result test starts Main through Host, so the game thread draws the screen.
 */
package calmerel.jubeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a Mass holding one note at that frame, either a plain note or the start of a hold.
	 */
	static Mass note(int frame, boolean hold) {
		Mass mass = new Mass();
		// At 900 bpm a slot lasts one frame.
		mass.NotesSet(frame, 0, 4, 1, 900, hold, 0);
		return mass;
	}

	@Test
	public void massJudgesByTheWindowAroundTheNote() {
		// Each pair is {tap frame, expected Hantei} for a note at 100. 97 and 102 give 1, 94 and
		// 105 give 2, 90 and 109 give 3, 69 and 116 give 4, and 68 and 117 fall outside every
		// window, giving -1.
		int[][] cases = {{97, 1}, {102, 1}, {94, 2}, {105, 2}, {90, 3}, {109, 3}, {69, 4}, {116, 4}, {68, -1}, {117, -1}};
		for (int[] c : cases) {
			assertEquals("count " + c[0], c[1], note(100, false).Hantei(c[0]));
		}
		Mass early = note(100, false);
		early.Hantei(98);
		// A hit at 98, two frames before the note, records zure 2.
		assertEquals(2, early.zure);

		// Untouched, the note is missed 20 frames late and the panel moves on.
		Mass late = note(100, false);
		assertEquals(49, late.Draw(120));
		assertEquals(-1, late.Hantei(121));
	}

	/** A hold from frame 100 to frame 200. */
	static Mass hold() {
		Mass mass = note(100, true);
		// The second NotesSet, with hold false, marks where the hold started at 100 ends.
		mass.NotesSet(200, 0, 4, 1, 900, false, 0);
		return mass;
	}

	@Test
	public void holdsAreJudgedAtTheirStartAndTheirRelease() {
		Mass held = hold();
		// Pressing at 100 judges the start as 1. Draw at 150 returns -109 while held, and
		// releasing at 199, next to the end, judges 1 again.
		assertEquals(1, held.Hantei(100));
		assertEquals(-109, held.Draw(150));
		assertEquals(1, held.Hantei(199));

		Mass released = hold();
		released.Hantei(100);
		// Letting go at 150, midway through the hold, gives 5.
		assertEquals(5, released.Hantei(150));

		Mass missed = hold();
		// A press 20 frames early gives 4, and the Mass's getNum then reads 0.
		assertEquals(4, missed.Hantei(80));
		assertEquals(0, missed.getNum());
	}

	JubeatView idleView() {
		JubeatView view = new JubeatView(context);
		view.Destruct();
		return view;
	}

	/**
	 * Sets the gauge mode and starting bonus, feeds each judgement through ScoreAdd and records
	 * bonus after each one, so the returned array traces the gauge.
	 */
	int[] add(JubeatView view, int gauge, int bonus, int... hanteis) {
		view.gageoption = gauge;
		view.bonus = bonus;
		int[] after = new int[hanteis.length];
		for (int i = 0; i < hanteis.length; i++) {
			view.hantei = hanteis[i];
			view.ScoreAdd();
			after[i] = view.bonus;
		}
		return after;
	}

	@Test
	public void scoreAddCountsCombosAndMovesEachGaugeByItsRules() {
		JubeatView view = idleView();
		view.notes = 500;
		// Gauge 0 from 0: judgement 1 adds 4, judgement 3 adds 2 to reach 6, and judgement 4 drops
		// it to 0. hanteicount is indexed by judgement minus one.
		assertArrayEquals(new int[] {4, 6, 0}, add(view, 0, 0, 1, 3, 4));
		assertArrayEquals(new int[] {1, 0, 1, 1}, view.hanteicount);
		assertEquals(0, view.combo);
		// From 1022, a judgement 2 ends at 1024.
		assertArrayEquals(new int[] {1024}, add(view, 0, 1022, 2));
		assertEquals(1, view.combo);
		add(view, 0, 0, 5);
		assertEquals(0, view.combo);

		view.onegage = 50;
		// Gauge 1 with onegage 50: judgement 1 adds 50, judgement 3 adds 25 and judgement 5 takes
		// 100, giving 4040, 4065, 3965.
		assertArrayEquals(new int[] {4040, 4065, 3965}, add(view, 1, 3990, 1, 3, 5));
		// 4990 plus 50 stops at 5000.
		assertArrayEquals(new int[] {5000}, add(view, 1, 4990, 1));

		// A miss costs half as much at 1500 and below; at 0 the hard gauges stop for good.
		assertArrayEquals(new int[] {1350, 1225, 1233, 1233}, add(view, 2, 1600, 4, 4, 1, 3));
		assertArrayEquals(new int[] {0, 0}, add(view, 2, 100, 5, 1));
		assertTrue(view.hardfailed);

		view.hardfailed = false;
		// Gauge 3 from 600: a 4 costs 500, the next empties the gauge, and a 1 no longer raises
		// it.
		assertArrayEquals(new int[] {100, 0, 0}, add(view, 3, 600, 4, 4, 1));
		assertTrue(view.hardfailed);
	}

	/** Shows a result through the game thread and returns its bitmap. */
	Bitmap result(Host host, Music music, int gauge, int bonus, int combo, int... counts) {
		JubeatView view = host.view;
		view.nowmusic = music;
		view.gageoption = gauge;
		view.bonus = bonus;
		view.combo = combo;
		view.hanteicount = counts;
		view.notes = 10;
		// Weights the four counts 1, 0.7, 0.4 and 0.1 over ten notes. For example, ten of the
		// fourth kind give 10 × 0.1 × 100000 × 0.9 = 90000.
		view.score = (int) ((counts[0] + 0.7 * counts[1] + 0.4 * counts[2] + 0.1 * counts[3]) * 100000 * 0.9);
		view.uex = 0;
		view.sitax = 480;
		view.Construct(JubeatView.GAMEN_RESULT, context);
		// Waits until the game thread has drawn the result screen, so texturebmp holds it.
		host.settle();
		return view.mRenderer.texturebmp;
	}

	/**
	 * Scans the half-open rectangle for any pixel of exactly that colour.
	 */
	static boolean shows(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void resultClearsRanksAndKeepsLampsByTheGauge() {
		Host host = new Host().start();
		try {
			Music music = new Music(context, "曲", "x.txt", "x.wav", 1, "m");
			Bitmap perfect = result(host, music, 0, 1024, 10, 10, 0, 0, 0);
			assertEquals(1000000, music.score.bestscore);
			assertTrue(music.score.fullcombo);
			assertTrue(shows(perfect, Color.BLUE, 100, 130, 380, 180));
			// EXCELLENT is too wide for the screen; SSS is not.
			int yellow = Color.rgb(255, 242, 0);
			assertTrue(shows(perfect, yellow, 0, 240, 40, 380));
			Bitmap nearly = result(host, music, 0, 1024, 9, 9, 1, 0, 0);
			assertTrue(shows(nearly, yellow, 200, 240, 280, 380));
			assertFalse(shows(nearly, yellow, 0, 240, 40, 380));

			// A second Music whose score starts apart from the first one's, so its best can be
			// 90000 after the first reached 1000000.
			Music low = new Music(context, "曲", "x.txt", "x.wav", 1, "n");
			assertTrue(shows(result(host, low, 0, 0, 0, 0, 0, 0, 10), Color.RED, 100, 130, 380, 180));
			assertEquals(90000, low.score.bestscore);
			assertFalse(low.score.fullcombo);

			// Blue with gauge 1 at 4000 sets iidxnormal and rank 5, while the best stays 90000
			// although this play's score is (5 + 0.7 × 5) × 90000 = 765000.
			assertTrue(shows(result(host, low, 1, 4000, 0, 5, 5, 0, 0), Color.BLUE, 100, 130, 380, 180));
			assertTrue(low.score.iidxnormal);
			assertEquals(5, low.score.iidxrank);
			assertEquals(90000, low.score.bestscore);
			// Gauge 2 from 0 shows red and leaves iidxhard unset, yet the stored rank becomes 7.
			assertTrue(shows(result(host, low, 2, 0, 0, 10, 0, 0, 0), Color.RED, 100, 130, 380, 180));
			assertFalse(low.score.iidxhard);
			assertEquals(7, low.score.iidxrank);
		} finally {
			host.close();
		}
	}

	Score scoreFile(String md5, String... lines) throws Exception {
		Files.write(new File(context.getFilesDir(), md5).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return new Score(context, md5);
	}

	@Test
	public void scoreFilesReadBothVersionsAndTakeMissingOrBrokenOnesAsUnplayed() throws Exception {
		// The 0.3.0 form has two flags then the rank after the score, and 0.5.0 has four flags
		// then the rank. The old file's set flag reads as iidxnormal.
		Score old = scoreFile("a", "曲", "0.3.0", "950000", "1", "0", "5");
		assertEquals(950000, old.bestscore);
		assertTrue(old.iidxnormal);
		assertFalse(old.iidxhard || old.iidxexhard || old.fullcombo);
		assertEquals(5, old.iidxrank);

		Score now = scoreFile("b", "曲", "0.5.0", "880000", "0", "1", "1", "1", "3");
		assertEquals(880000, now.bestscore);
		assertFalse(now.iidxnormal);
		assertTrue(now.iidxhard && now.iidxexhard && now.fullcombo);
		assertEquals(3, now.iidxrank);

		// A file that does not exist and a score that is not a number both read as unplayed, with
		// -1 for best and rank.
		for (Score none : new Score[] {new Score(context, "missing"), scoreFile("c", "曲", "0.5.0", "abc")}) {
			assertEquals(-1, none.bestscore);
			assertEquals(-1, none.iidxrank);
		}

		now.bestscore = 990000;
		now.iidxnormal = true;
		// Save then a fresh Score round-trips every field.
		now.Save(context, "d", "曲");
		Score back = new Score(context, "d");
		assertEquals(990000, back.bestscore);
		assertTrue(back.iidxnormal && back.iidxhard && back.iidxexhard && back.fullcombo);
		assertEquals(3, back.iidxrank);
	}

	/** The cells of num.png that the play screen draws, in order: the frame count's digits, then the score's. */
	List<Integer> numberCells(int count) {
		JubeatRenderer renderer = new JubeatRenderer(context);
		List<Integer> cells = new ArrayList<>();
		int[] bound = {0};
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glBindTexture")) {
				bound[0] = (int) args[1];
			} else if (method.getName().equals("glTexCoordPointer") && bound[0] == renderer.numID) {
				cells.add(Math.round(((FloatBuffer) args[3]).get(0) * 256 / 24));
			}
			return null;
		});
		renderer.onSurfaceChanged(gl, 480, 800);
		renderer.Construct(JubeatView.GAMEN_PLAY);
		renderer.InitSet(0);
		// Play-screen layout fields are set by hand so onDrawFrame can draw without a surface or
		// game thread.
		renderer.w = renderer.h = 4;
		renderer.wakusize = 120;
		renderer.uey = 160;
		renderer.sitax = 480;
		renderer.sitay = 640;
		renderer.panel2 = new int[16];
		renderer.touch2 = new boolean[16];
		renderer.fontsize = 24;
		renderer.counthyouji = true;
		// A non-zero id, so the proxy's initial bound value of 0 never matches.
		renderer.numID = 9;
		renderer.count2 = count;
		renderer.onDrawFrame(gl);
		return cells;
	}

	@Test
	public void frameCountShowsEachOfItsDigits() {
		// The frame count's digits come first, then the score of 0: count 10 yields 1, 0, then 0.
		assertEquals(List.of(0, 0), numberCells(0));
		assertEquals(List.of(1, 0, 0), numberCells(10));
		assertEquals(List.of(3, 4, 5, 0), numberCells(345));
	}

	@Test
	public void md5NamesScoreFilesInLowerCaseHex() throws Exception {
		// The well-known MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.crypt(new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII))));
	}

	/**
	 * Writes chart.txt and attaches a Music whose title and song come from the first two lines.
	 */
	JubeatView chart(String... lines) throws Exception {
		File chart = Host.write("chart.txt", lines);
		JubeatView view = idleView();
		view.nowmusic = new Music(context, lines[0], chart.getPath(), lines[1], 1, "m");
		return view;
	}

	/**
	 * Reads the private Mass array and the frame list of one panel.
	 */
	static List<Integer> frames(JubeatView view, int panel) {
		Mass[] masses = ReflectionHelpers.getField(view, "massdata");
		return ReflectionHelpers.getField(masses[panel], "frame");
	}

	@Test
	public void memoModeReadsRhythmsHoldsAndTempoChanges() throws Exception {
		JubeatView view = chart("メモ", "none.wav", "1", "120", "0", "#memo",
				"1", "①□□□|①－③－|", "□□□□|－－－－|", "□□□□|－－－－|", "□③□□|－－－－|",
				"t=240", "1 □□□|①CN8－－－|", "□□□□|－－－－|", "□□□□|－－－－|", "□□□□|－－－－|");
		view.Construct(JubeatView.GAMEN_PLAY, context);
		assertEquals(0, view.errorcode);
		assertEquals(4, view.notes);
		// Part 1 starts at frame 120; at 240 bpm a slot lasts 3.75 frames, so the hold ends at 150.
		assertEquals(List.of(0, 120, 150), frames(view, 0));
		// Panel 13 is the second cell of the last row. At 120 bpm a slot is 7.5 frames, so ③, the
		// third slot, falls on 15.
		assertEquals(List.of(15), frames(view, 13));
	}

	@Test
	public void pwAndPhSetTheGrid() throws Exception {
		JubeatView view = chart("広い", "none.wav", "1", "120", "0", "#pw=5", "#ph=3",
				"-", "□□□□□", "□□□□□", "□□□□⑤");
		view.Construct(JubeatView.GAMEN_PLAY, context);
		// A 5 × 3 grid makes 15 panels. ⑤ sits in the last cell, panel 14, at 4 × 7.5 = 30.
		assertEquals(15, ReflectionHelpers.<Mass[]>getField(view, "massdata").length);
		assertEquals(List.of(30), frames(view, 14));
	}

	@Test
	public void noteOptionsMovePanelsAsTheirNamesSay() throws Exception {
		// At 900 bpm note k of the grid falls on frame k, so each panel's frame tells where it came from.
		JubeatView view = chart("配置", "none.wav", "1", "900", "0",
				"-", "①②③④", "⑤⑥⑦⑧", "⑨⑩⑪⑫", "⑬⑭⑮⑯");
		// Each row is {option, panels that the top row's notes ① to ④ end on}. For example, option
		// 2 moves them to panels 12 to 15, and option 6 sends them up the left column.
		int[][] expected = {
				{1, 3, 2, 1, 0}, {2, 12, 13, 14, 15}, {5, 3, 7, 11, 15}, {6, 12, 8, 4, 0}, {7, 15, 14, 13, 12}};
		for (int[] option : expected) {
			view.notesoption = option[0];
			view.Construct(JubeatView.GAMEN_PLAY, context);
			for (int j = 0; j < 4; j++) {
				assertEquals("option " + option[0], List.of(j), frames(view, option[1 + j]));
			}
		}
		// These options are checked as shuffles. Every source frame appears once, option 8 keeps
		// each note in its row, and option 9 keeps it in its column.
		for (int option : new int[] {3, 8, 9}) {
			view.notesoption = option;
			view.Construct(JubeatView.GAMEN_PLAY, context);
			Set<Integer> from = new HashSet<>();
			for (int panel = 0; panel < 16; panel++) {
				int k = frames(view, panel).get(0);
				from.add(k);
				if (option == 8) {
					assertEquals(panel / 4, k / 4);
				} else if (option == 9) {
					assertEquals(panel % 4, k % 4);
				}
			}
			assertEquals(16, from.size());
		}
	}
}
