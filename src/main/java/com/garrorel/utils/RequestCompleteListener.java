package com.garrorel.utils;

/**
 * Called by FileDownloader when a request ends: the file name or the content, with the result.
 */
public interface RequestCompleteListener {
    void onRequestComplete(String data, DownloadResult result);
}
