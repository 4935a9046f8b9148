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
import java.io.InputStreamReader;

/**
 * The app's session under Robolectric, its host here: starts the backend stand-in, runs the launcher, prints what the window in
 * front shows and the notifications the app has posted, and saves a picture of the window (target/screen.png), then acts on
 * each line read: click ID-OR-TEXT [N], press ID-OR-TEXT [N] (a long press), scroll ID-OR-TEXT (a list to its end), type ID TEXT,
 * back, open N (taps the N-th notification), quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		Screens screens = new Screens();
		screens.start(Entrance.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print(screens.describe());
			System.out.print(screens.notifications());
			screens.savePicture("target/screen.png");
			System.out.print("> ");
			System.out.flush();
			String line = in.readLine();
			if (line == null || line.trim().equals("quit")) return;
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
					case "open": screens.open(Integer.parseInt(words[1])); break;
					default: System.out.println("click ID-OR-TEXT [N] | press ID-OR-TEXT [N] | scroll ID-OR-TEXT | type ID TEXT | back | open N | quit");
				}
			} catch (RuntimeException e) {
				System.out.println(e);
			}
			if (screens.front() == null) return;
		}
	}
}
