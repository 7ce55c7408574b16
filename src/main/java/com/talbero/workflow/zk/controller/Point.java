/*
 * Pair of double coordinates; the fields are package-private, so same-package code may change
 * them.
 */
package com.talbero.workflow.zk.controller;

public class Point {
    double _x;
    double _y;

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    public Point(double inX, double inY) {
        _x = inX;
        _y = inY;
    }
}
