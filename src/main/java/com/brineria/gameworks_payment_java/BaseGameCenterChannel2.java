package com.brineria.gameworks_payment_java;

import android.app.Activity;

/**
 * Base of a channel: holds the game's Activity.
 */
public class BaseGameCenterChannel2 {

    private final Activity m_Activity;

    public BaseGameCenterChannel2(Activity activity) {
        m_Activity = activity;
    }

    public Activity getCurrentActivity() {
        return m_Activity;
    }
}
