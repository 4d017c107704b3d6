package com.melvoto.android.mousehunt.widget;

/** The small home-screen widget; it acts as the regular one. */
public class MouseHuntWidgetProviderSmall extends MouseHuntWidgetProvider {
}
