/*
 * Maps animation names to pairs of enter and exit transitions and applies them with
 * overridePendingTransition, which is meant to follow startActivity or finish. Names are compared
 * ignoring case, and only an Activity can take a transition.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.app.Activity;
import android.content.Context;

import com.valdelio.ebooksystem_jiaoshizige.R;

public class ActivityUtil {

    public static boolean showActivityOpenAnimation(Context c, String openAnimate)
    {
        boolean beShown = false;
        // A null name, a null Context or a non-Activity Context returns false without doing
        // anything.
        if (openAnimate != null && c != null && c instanceof Activity) {
            Activity activity = (Activity ) c;
            if (openAnimate.equalsIgnoreCase("push_right_in")) {
                activity.overridePendingTransition(R.anim.activity_enter_from_right_to_left, R.anim.activity_exit_from_right_to_left);
            } else if (openAnimate.equalsIgnoreCase("push_left_in")) {
                activity.overridePendingTransition(R.anim.activity_enter_from_left_to_right, R.anim.activity_exit_from_left_to_right);
            } else if (openAnimate.equalsIgnoreCase("push_bottom_in")
            		|| openAnimate.equalsIgnoreCase("pull_bottom_out")) {
                activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            }
            // True whenever an Activity was given, even if the name matched nothing and no
            // transition was set.
            beShown = true;
        }
        return beShown;
    }

    public static boolean showActivityCloseAnimation(Context c, String closeAnimate)
    {
        boolean beShown = false;
        if (closeAnimate != null && c != null && c instanceof Activity) {
            Activity activity = (Activity ) c;
            if (closeAnimate.equalsIgnoreCase("pull_left_out")) {
                // An enter resource of 0 gives the revealed activity no animation; only the exit
                // animation plays.
                activity.overridePendingTransition(0, R.anim.activity_exit_from_right_to_left);
            } else if (closeAnimate.equalsIgnoreCase("pull_right_out")){
                activity.overridePendingTransition(0, R.anim.activity_exit_from_left_to_right);
            }
            beShown = true;
        }
        return beShown;
    }
}
