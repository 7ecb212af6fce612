package com.sydadex.fastfield;

/**
 * Told by ImageResultProcessingTask when a photo has been processed and saved, with the saved
 * file name (with extension).
 */
public interface ImageResultProcessingListener {

    void onImageResultProcessingTaskDone(String fileName);
}
