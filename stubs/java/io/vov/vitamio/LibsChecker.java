/* Stand-in for the Vitamio player: its native libraries are not needed, so they are always there. */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
    public static boolean checkVitamioLibs(Activity activity) {
        return true;
    }
}
