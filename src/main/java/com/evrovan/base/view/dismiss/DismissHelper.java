package com.evrovan.base.view.dismiss;

/**
 * Swipe-to-dismiss of list rows.
 */
public class DismissHelper {

    /** A row removed by a swipe. */
    public static class DismissItem {
    }
}
