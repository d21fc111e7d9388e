// Stands in for the device around the app: the app itself (the manifest's App) started after the
// device has its media store ready, as on a phone whose music is already scanned. Named by
// robolectric.properties (application=stubs.host.HostApp).
package stubs.host;

import com.ixlefen.music_player01.settings.App;

public class HostApp extends App {
    @Override
    public void onCreate() {
        // App.onCreate starts reading genres from the media store at once.
        AppHost.install(this);
        super.onCreate();
    }
}
