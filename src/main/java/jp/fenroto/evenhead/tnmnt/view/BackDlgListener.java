/*
 * Callback interface with one no-argument back() method for implementers to supply.
 */
package jp.fenroto.evenhead.tnmnt.view;

public interface BackDlgListener {
    public void back();
}
