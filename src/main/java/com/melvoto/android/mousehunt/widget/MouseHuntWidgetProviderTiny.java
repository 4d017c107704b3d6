package com.melvoto.android.mousehunt.widget;

/** The tiny home-screen widget; it acts as the regular one. */
public class MouseHuntWidgetProviderTiny extends MouseHuntWidgetProvider {
}
