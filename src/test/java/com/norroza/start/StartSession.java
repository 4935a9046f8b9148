package com.norroza.start;

import android.content.Intent;

import com.norroza.Entrance;
import com.norroza.Screens;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's session under Robolectric, its host here: starts the backend stand-in, runs the launcher, prints what the window in
 * front shows and the notifications the app has posted, and saves a picture of the window (target/screen.png), then acts on
 * each line read: click ID-OR-TEXT [N], press ID-OR-TEXT [N] (a long press), scroll ID-OR-TEXT (a list to its end), type ID TEXT,
 * back, home (the phone's home button), open N (taps the N-th notification), an empty line (shows the screen again), quit.
 * The phone's clock keeps to the wall clock: while the start waits for a line, the app runs, as a phone's does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		Screens screens = new Screens();
		screens.keepToWallClock();
		screens.start(Entrance.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The lines are read aside, so that the app runs while the start waits for one; the input's end is a quit.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				for (String read; (read = in.readLine()) != null; ) lines.add(read);
			} catch (IOException e) {
				System.out.println(e);
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			System.out.print(screens.describe());
			System.out.print(screens.notifications());
			screens.savePicture("target/screen.png");
			System.out.print("> ");
			System.out.flush();
			String line;
			while ((line = lines.poll(100, TimeUnit.MILLISECONDS)) == null) screens.settle();
			if (line.trim().equals("quit")) return;
			String[] words = line.trim().split(" ", 3);
			try {
				switch (words[0]) {
					case "click":
					case "press":
						String name = line.trim().substring(6).trim();
						boolean numbered = name.matches(".* \\d+");
						int index = numbered ? Integer.parseInt(name.substring(name.lastIndexOf(' ') + 1)) : 0;
						if (numbered) name = name.substring(0, name.lastIndexOf(' '));
						if (words[0].equals("click")) screens.click(name, index);
						else screens.press(name, index);
						break;
					case "scroll": screens.scroll(line.trim().substring(7).trim()); break;
					case "type": screens.type(words[1], words.length > 2 ? words[2] : ""); break;
					case "back": screens.back(); break;
					case "home": screens.home(); break;
					case "dark": screens.dark(); break;
					case "": break;
					case "open": screens.open(Integer.parseInt(words[1])); break;
					default: System.out.println("click ID-OR-TEXT [N] | press ID-OR-TEXT [N] | scroll ID-OR-TEXT | type ID TEXT | back | home | dark | open N | (empty: the screen again) | quit");
				}
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
	}
}
