package fr.welmevio.connectedpool.data_model;

import android.content.Context;

import org.robolectric.util.ReflectionHelpers;

/** Starts the app again: a new App on the same files and SharedPreferences, as after a restart. */
final class Restart {

    static App app() {
        App fresh = new App();
        ReflectionHelpers.callInstanceMethod(fresh, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, App.getInstance().getBaseContext()));
        fresh.onCreate();
        return fresh;
    }

    private Restart() {
    }
}
