/*
 * Declares a class with no fields or methods.
 */
package pl.zenvetia.subbr.subtitle.downloader;

public class OpenSubtitlesClient {
}
