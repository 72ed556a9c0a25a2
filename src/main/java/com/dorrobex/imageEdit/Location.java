/*
 * Holds a start and an end point; each coordinate is zero until set.
 */
package com.dorrobex.imageEdit;

public class Location {
    int startX = 0;
    int startY = 0;
    int endX = 0;
    int endY = 0;
}
