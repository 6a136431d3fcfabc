package org.brisarex.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the SDK objects the activity creates: it keeps the context they were initialised with
 * and receives the activity's results.
 */
public class SdkBase {
    protected Context context;

    /**
     * context is null until init; subclasses read it only after.
     */
    public void init(Context context) {
        this.context = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
