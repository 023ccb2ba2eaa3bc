package com.talvabex.pairmatchonline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): the game in its host, Robolectric, with the game-server stand-in up. It
 * runs the main looper through the intro and saves what the screen then shows as a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart extends GameHost {
	@Test
	public void start() throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/main-menu.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The main menu after the intro: " + file);
	}
}
