package com.calvevex.videofacechanger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Captures a layout as a bitmap.
 */
public class LayoutToImage {

    private final View view;

    public LayoutToImage(Context context, View view) {
        this.view = view;
    }

    /**
     * Draws the view into a bitmap of its size; a GONE or not laid out view is measured (with
     * its LayoutParams size when fixed) and laid out first.
     */
    public Bitmap captureLayout() {
        if (view.getVisibility() == View.GONE || view.getWidth() == 0 || view.getHeight() == 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            view.measure(measureSpec(params == null ? 0 : params.width), measureSpec(params == null ? 0 : params.height));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int measureSpec(int size) {
        if (size > 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
