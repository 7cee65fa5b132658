package com.eq4096.up.vivoad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A short example host, not a test: it does the host app's part under Robolectric. Started by the
 * README's start command with -Dconfig=FILE (the JSON object that becomes service.config) and
 * -Drequests=FILE (one exec request a line); it prints every reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		service.config = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config")))));
		UP.act = Robolectric.buildActivity(Activity.class).setup().get();
		UP.client = (Consumer<String>) msg -> System.out.println("client: " + msg);
		VivoAdPlugin plugin = new VivoAdPlugin();
		idle();
		plugin.onResume("", null);
		idle();
		System.out.println("info: " + plugin.getInfo());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
			if (!line.trim().isEmpty()) {
				System.out.println("exec: " + line);
				plugin.exec(line, (Consumer<String>) msg -> System.out.println("reply: " + msg));
				idle();
			}
		}
		plugin.onDestroy("", null);
		idle();
	}
}
