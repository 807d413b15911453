package com.taltevel.common.imagecache;

/**
 * Why a load failed.
 */
public enum ImageLoadError {
    /** The server answered 404. */
    HttpFileNotFound,
    /** Any other failure to fetch: bad URL, connection error, non-200 status. */
    NetworkFail,
    /** The fetched data is not a decodable image. */
    DecodeFail
}
