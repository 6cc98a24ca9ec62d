/*
 * A plain holder of a racer's number, name, city, car, photo flag and list of classes.
 */
package ru.ixroren.chronosv30;

import java.util.ArrayList;

public class RacerItem {
    ArrayList<ClassItem> racerClasses = new ArrayList<>();
    int racerNum = 0;
    String racerName = "";
    String racerCity = "";
    String racerCar = "";
    boolean have_photo = false;
}
