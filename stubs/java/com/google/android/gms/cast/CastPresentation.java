// Stand-in for play-services-cast's CastPresentation: a Presentation on the display of the cast stand-in.
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {

    public CastPresentation(Context context, Display display) {
        super(context, display);
    }
}
