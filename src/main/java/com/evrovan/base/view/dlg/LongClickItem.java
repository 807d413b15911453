package com.evrovan.base.view.dlg;

/**
 * One row of a LongClickDialog: the id reported on a tap, and its text.
 */
public class LongClickItem {

    final int id;
    final String text;

    public LongClickItem(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
