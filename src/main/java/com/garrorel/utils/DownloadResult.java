/*
 * Outcome codes handed to RequestCompleteListener when a download request ends.
 */
package com.garrorel.utils;

public enum DownloadResult {
    OK, NOT_FOUND, NOT_ENOUGH_SPACE, NETWORK_ERROR, UNKNOW_ERROR
}
