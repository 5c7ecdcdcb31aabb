package calmerel.jubeat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Launch -Dcharts=DIR -Dsteps="..." copies DIR into external
 * storage's jubeat_viewer folder, starts Main and does each step as a person would on the device:
 * X,Y (a tap), wait:MS, back, menu:TITLE, dialog:TEXT, set:KEY=VALUE, pause. After each step it
 * prints the screen and writes its bitmap to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws IOException {
		String charts = System.getProperty("charts");
		if (charts != null) {
			copy(new File(charts).toPath(), Host.chartFolder().toPath());
		}
		Host host = new Host().start();
		show(host, 0, "start");
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			String arg = step.substring(step.indexOf(':') + 1);
			if (step.startsWith("wait:")) {
				host.waitFor(Long.parseLong(arg));
			} else if (step.equals("back")) {
				host.back();
			} else if (step.startsWith("menu:")) {
				host.menu(arg);
			} else if (step.startsWith("dialog:")) {
				host.dialog(arg);
			} else if (step.startsWith("set:")) {
				host.set(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else if (step.equals("pause")) {
				host.pause();
			} else {
				String[] xy = step.split(",");
				host.tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			}
			show(host, ++n, step);
		}
		host.close();
	}

	private static void show(Host host, int n, String step) throws IOException {
		System.out.println(String.format("%02d %s -> %s", n, step, host.describe()));
		if (host.settings == null && host.view.gamen != JubeatView.GAMEN_PLAY) {
			host.writeScreen(new File(String.format("target/screens/%02d.png", n)));
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
