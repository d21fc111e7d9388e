// The README's start command (the host's part only, it asserts nothing):
//   mvn -q test -Dtest=StartApp -Dmusic.dir=/path/to/music
// starts the web stand-in, launches MainActivity with the music folder in the media-store
// stand-in, runs the services it starts, waits for its loaders, prints what the main screen shows
// and writes target/screen.png.
package stubs.host;

import android.app.Activity;

import com.ixlefen.music_player01.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        WebStandIn.start(new File("stubs/web-data"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.advance(1000);
        System.out.println("== main screen (music from " + AppHost.musicDir() + ") ==");
        for (String line : AppHost.visibleTexts(activity)) System.out.println(line);
        File png = AppHost.screenshot(activity, new File("target/screen.png"));
        System.out.println("== screen written to " + png.getAbsolutePath() + " ==");
    }
}
