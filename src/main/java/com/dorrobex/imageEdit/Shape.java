/*
 * Mutable record of one drawn item; the module edits its text, end point and flags directly while
 * text is re-edited.
 */
package com.dorrobex.imageEdit;

public class Shape {
    public  int startX ;
    public  int startY ;
    public  int endX ;
    public  int endY ;
    public  int color ;
    public  int strokeWidth ;
    public int shapeType ;
    public int textSize ;
    public String text;
    public boolean isSelected;
    public boolean isEdit;
}
