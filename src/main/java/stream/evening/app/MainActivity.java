package stream.evening.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import stream.evening.app.dlna.DlnaPlugin;
import stream.evening.app.tv.TvHomeActivity;
import stream.evening.app.update.UpdatePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a television, the TV activity takes over and this one finishes before any plugin is
        // registered; super.onCreate still runs, as Android requires of every activity.
        if (TvMode.isTelevision(getApplicationContext())) {
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, TvHomeActivity.class));
            finish();
            return;
        }
        // Plugins are registered before the bridge is created.
        registerPlugin(DlnaPlugin.class);
        registerPlugin(UpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
