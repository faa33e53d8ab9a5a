// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.components;

/** A chart's value axis; the app only names it (in a YAxisValueFormatter). */
public class YAxis {
}
