/*
 * Relays a dialog button click to MainActivity.onLeaveClicked, passing the stored activity along
 * with the dialog and the button value.
 */
package com.elretor.app;

public final class MainActivityClickListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        MainActivity.onLeaveClicked(this.activity, dialog, which);
    }
}
