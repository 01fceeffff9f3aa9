/*
 * Implements e0's j_2 and i_2 while only storing the MainActivity it is given.
 */
package com.elretor.app;

import e0.i_2;
import e0.j_2;

public final class MainActivityListener implements j_2, i_2 {
    public final MainActivity activity;

    public MainActivityListener(MainActivity activity) {
        this.activity = activity;
    }
}
