/* Stand-in for the PDF viewer library's load listener (the library is not served here). */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
