package com.ixdaren.taylorswiftsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.taylorswiftsongs.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: Robolectric launches Audio598643 from the manifest, with the stub stream
 * server running, and draws its screen into target/screen.png. Run by the README's start command,
 * not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		StreamServer server = StreamServer.start(8765);
		try
		{
			Audio598643 activity = new AppHost().launch();
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png"))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Audio598643 started: " + activity.getTitle() + ", "
					+ ((TextView) activity.findViewById(R.id.track_title)).getText() + "; screen in target/screen.png");
		}
		finally
		{
			server.stop();
		}
	}
}
