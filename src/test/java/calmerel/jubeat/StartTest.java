/*
 * Writes chart files through Host, starts it under Robolectric, then checks that the list screen
 * opens, that folders come before charts, and that a texture bitmap has been built.
 */
package calmerel.jubeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	Host host = new Host();

	@After
	public void close() {
		// Runs after each test so no Host is left open into the next one.
		host.close();
	}

	@Test
	public void startShowsFoldersThenChartsOfTheChartFolder() throws Exception {
		Host.write("song.txt", "夏の歌", "song.wav", "7", "120", "0", "-", "①□□□", "□□□□", "□□□□", "□□□□");
		Host.write("more/other.txt", "別の歌", "other.wav", "3");
		Host.write("notes.dat", "夏の歌", "song.wav", "7");

		host.start();

		assertEquals(JubeatView.GAMEN_LIST, host.view.gamen);
		List<String> names = new ArrayList<>();
		for (Music m : host.musics()) {
			names.add(m.name);
		}
		// The expected names leave out notes.dat, though it holds the same lines as a chart.
		assertEquals(List.of("more", "夏の歌"), names);
		assertTrue(host.view.mRenderer.texturebmp != null);
	}
}
