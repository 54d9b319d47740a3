/*
 * Draws a given code text into a 100x40 bitmap. Each character gets a random dark colour, skew,
 * boldness and a shifted position, and then three random lines are drawn across the image. One
 * lazily created shared instance holds the Random.
 */
package com.pribera.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码绘制
 */
public class CodeUtils {

    private static final int WIDTH = 100, HEIGHT = 40;
    private static final int FONT_SIZE = 24;
    private static final int LINE_COUNT = 3;

    private static CodeUtils codeUtils;

    private final Random random = new Random();

    public static CodeUtils getInstance() {
        if (codeUtils == null) {
            codeUtils = new CodeUtils();
        }
        return codeUtils;
    }

    /**
     * 把服务端给的验证码画成图片
     */
    public Bitmap createBitmap(String code) {
        // A null code draws as empty text, which gives only the background and the lines.
        String text = code == null ? "" : code;
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(245, 245, 245));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        // Each character gets an equal slot of the 90 px left after a 5 px margin on each side, so
        // 4 characters get 22 px slots.
        int step = text.length() == 0 ? WIDTH : (WIDTH - 10) / text.length();
        for (int i = 0; i < text.length(); i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            // The skew runs from -0.5 to 0.5 in steps of 0.1.
            paint.setTextSkewX(random.nextInt(11) / 10f - 0.5f);
            // A random offset inside the slot, up to step - 12 px. Math.max keeps the bound at 1
            // or more so nextInt never gets a bound of zero or less, for example with 9 slots of
            // 10 px.
            float x = 5 + i * step + random.nextInt(Math.max(1, step - FONT_SIZE / 2));
            // The baseline sits 28 px down (20 + 8), moved up or down by up to 3 px.
            float y = HEIGHT / 2f + FONT_SIZE / 3f + random.nextInt(7) - 3;
            canvas.drawText(String.valueOf(text.charAt(i)), x, y, paint);
        }

        paint.setStrokeWidth(1.5f);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /** 偏深的随机颜色，在浅色背景上看得清 */
    private int randomColor() {
        // Each channel is 0 to 159, so no colour comes close to the light background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
