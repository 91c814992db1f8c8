/*
 * Text span that forces one typeface onto the text it covers and turns on subpixel text
 * positioning. The measuring hook and the drawing hook apply the same settings, so the width used
 * for layout matches what is drawn.
 */
package com.norvatro.shopmanagementtasco;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypeFaceSpan extends MetricAffectingSpan {
    private LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    /**
     * Applies the given <code>Typeface</code> to a <code>Spannable</code>.
     */
    public TypeFaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
