package stream.evening.app.host;

import android.app.Application;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import stream.evening.app.tv.TvStore;

/**
 * HOST PART: the application object of each Robolectric run (robolectric.properties names it). On a
 * device every start is a new process; here runs share one JVM, so the statics that a process
 * would start without (the shared store, FileProvider's cached paths) are dropped first.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            for (String name : new String[]{"shared", "sharedUsers"}) {
                Field field = TvStore.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("shared") ? null : 0);
            }
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
