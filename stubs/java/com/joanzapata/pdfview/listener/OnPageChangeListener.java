/* Stand-in for the PDF viewer library's page listener (the library is not served here). */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
