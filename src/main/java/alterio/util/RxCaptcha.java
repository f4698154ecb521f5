/*
 * Draws a random captcha code as coloured characters with noise lines onto a bitmap and keeps the
 * code for a later check. Every setter changes the single static instance and returns it. Settings
 * therefore carry over between callers, and into() always uses whatever was set last. Call into()
 * before getCode(): the code starts as "" and is replaced on each draw.
 */
package alterio.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Random;

/**
 * Local picture captcha. build() returns the one shared builder, so the code drawn by the last
 * into(...) can be read back later with build().getCode().
 */
public class RxCaptcha {

    public enum TYPE {
        NUMBER, LETTER, CHARS
    }

    private static final String NUMBERS = "0123456789";
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * One shared instance, so setters from one screen affect the next into() anywhere in the app.
     */
    private static final RxCaptcha INSTANCE = new RxCaptcha();

    private final Random random = new Random();
    private int backColor = Color.WHITE;
    private int codeLength = 4;
    private int fontSize = 30;
    private int lineNumber = 2;
    private int width = 150;
    private int height = 60;
    private TYPE type = TYPE.NUMBER;
    private String code = "";

    public static RxCaptcha build() {
        return INSTANCE;
    }

    /** Background colour as 0xRRGGBB (opaque) or 0xAARRGGBB. */
    public RxCaptcha backColor(int backColor) {
        // An alpha byte of 0 is taken to mean opaque, so 0x00FF00 becomes 0xFF00FF00; a fully
        // transparent colour can't be set.
        this.backColor = (backColor >>> 24) == 0 ? backColor | 0xFF000000 : backColor;
        return this;
    }

    public RxCaptcha codeLength(int codeLength) {
        this.codeLength = codeLength;
        return this;
    }

    public RxCaptcha fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public RxCaptcha lineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
        return this;
    }

    public RxCaptcha size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RxCaptcha type(TYPE type) {
        this.type = type;
        return this;
    }

    /** Makes a new code and draws it with noise lines into imageView. */
    public void into(ImageView imageView) {
        // CHARS draws from digits and letters together, for 10 + 48 = 58 characters.
        String chars = type == TYPE.NUMBER ? NUMBERS : type == TYPE.LETTER ? LETTERS : NUMBERS + LETTERS;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeLength; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        // The code is stored before drawing, so getCode() matches this call even if imageView is
        // null.
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        // Each character sits in a column of this width, centred at step*(i+0.5). With the
        // defaults, 150/(4+1) = 30 puts characters at x 15, 45, 75 and 105. A codeLength of 0
        // draws nothing.
        int step = width / (codeLength + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomColor());
            // The baseline is the vertical middle plus a third of the font size: 60/2 + 30/3 = 40
            // with the defaults.
            canvas.drawText(String.valueOf(code.charAt(i)), step * (i + 0.5f), height / 2f + fontSize / 3f, paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < lineNumber; i++) {
            paint.setColor(randomColor());
            // Both end points are random within the bitmap, so a line may be very short.
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), paint);
        }
        if (imageView != null) imageView.setImageBitmap(bitmap);
    }

    /** The code drawn by the last into(...). */
    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel is below 160, so text and line colours stay in the darker range of RGB.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
