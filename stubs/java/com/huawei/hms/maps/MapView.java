// Stand-in for HMS Map Kit's MapView (not served). A map renderer is not rebuilt here: the view is a plain
// light-green area on which each circle the app adds is drawn as a ring around the middle (the camera is
// moved onto the circle's centre). The view has no tiles to load, so its lifecycle calls have nothing to do.
package com.huawei.hms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.hms.maps.model.CircleOptions;

public class MapView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HuaweiMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xEE, 0xD5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new HuaweiMap(this);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        for (CircleOptions circle : map.circles) {
            paint.setColor(circle.getStrokeColor());
            // Radius and centre go unused, unlike HMS, which places each circle on the map.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, paint);
        }
    }
}
