// Stand-in for ShareType of the share SDK: what a share carries (a web page by default).
package com.evrovan.sharelib.core;

public enum ShareType {
    WebPage, Image, Emoji
}
