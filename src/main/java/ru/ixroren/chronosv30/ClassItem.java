/*
 * Per-class record: id, name, registered racer count, optional count label.
 */
package ru.ixroren.chronosv30;

import android.widget.TextView;

public class ClassItem {
    int classId = -1;
    String className = "";
    int racersCount = 0;
    TextView tvCountView = null;
}
