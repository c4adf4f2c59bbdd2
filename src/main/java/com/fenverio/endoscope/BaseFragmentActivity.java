/*
 * Fragment-based activity that adds itself to the AppContext singleton's activity registry in
 * onCreate and removes itself in onDestroy, so each subclass instance is tracked only while alive,
 * as long as overrides call super.
 */
package com.fenverio.endoscope;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity which registers itself with the global application context
 * while it is alive.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContext.getInstance().deleteActivity(this);
    }
}
