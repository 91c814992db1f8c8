package com.norvatro.shopmanagementtasco;

/**
 * A class that describes a two-dimensional point.
 *
 */
class Point {
    float x, y;

    public String toString() {
        return x + ", " + y;
    }
}
