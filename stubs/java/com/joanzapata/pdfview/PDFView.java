/*
 * Stand-in for the PDF viewer library's PDFView (not served here; the real one renders with native code).
 * It opens the file, counts its pages by reading the PDF's page objects and shows the page number.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    /**
     * Matches page objects only; the lookahead skips the /Pages tree nodes.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;
    private int currentPage;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void recycle() {
        file = null;
        pageCount = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (file != null) {
            canvas.drawText(file.getName(), 20, 60, paint);
            canvas.drawText("Page " + currentPage + " of " + pageCount, 20, 120, paint);
        }
    }

    public class Configurator {

        private final File source;
        private int page = 1;

        private Configurator(File source) {
            this.source = source;
        }

        public Configurator defaultPage(int page) {
            this.page = page;
            return this;
        }

        /**
         * The flag is ignored here, while the library's option shows a minimap.
         */
        public Configurator showMinimap(boolean show) {
            return this;
        }

        /**
         * Reads and counts pages on the calling thread and throws on an unreadable file, where the
         * library decodes in a background task.
         */
        public void load() {
            try {
                String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
                Matcher matcher = PAGE.matcher(text);
                int pages = 0;
                while (matcher.find()) {
                    pages++;
                }
                file = source;
                pageCount = pages;
                currentPage = Math.min(page, pages);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open " + source, e);
            }
            invalidate();
        }
    }
}
