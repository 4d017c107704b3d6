package com.melvoto.android.mousehunt.widget;

import static com.melvoto.android.mousehunt.TestHost.placeWidgets;
import static com.melvoto.android.mousehunt.TestHost.settle;
import static com.melvoto.android.mousehunt.TestHost.startProcess;

import org.junit.After;
import org.junit.Before;

/** Each test runs in a new process with one widget of each size placed: regular, small, tiny. */
public abstract class WidgetsPlaced {

    protected int[] ids;

    @Before
    public void placeWidgetsInANewProcess() throws Exception {
        startProcess();
        ids = placeWidgets();
    }

    @After
    public void settleFetches() throws InterruptedException {
        settle();
    }
}
