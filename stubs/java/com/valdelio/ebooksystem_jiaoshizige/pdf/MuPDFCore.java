/*
 * Stand-in for the Java face of the MuPDF engine (a native renderer from the PDF plug-in, not
 * rebuilt here). It opens a PDF only when the plug-in file is installed, counts the document's
 * page objects, and draws each page as a plain white page with its number.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;

    public MuPDFCore(String libPath, String fileName) throws IOException {
        if (libPath == null || !new File(libPath).isFile()) {
            throw new IOException("the PDF plug-in is not installed");
        }
        String content = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.ISO_8859_1);
        if (!content.startsWith("%PDF")) {
            throw new IOException("not a PDF file: " + fileName);
        }
        int count = 0;
        Matcher matcher = PAGE_OBJECT.matcher(content);
        // Page objects held inside compressed object streams are not matched, so such a PDF counts
        // fewer pages here than in MuPDF, which reads the page tree.
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
    }

    public int countPages() {
        return pageCount;
    }

    public Bitmap drawPage(int page, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(height / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((page + 1) + " / " + pageCount, width / 2f, height / 2f, paint);
        return bitmap;
    }
}
