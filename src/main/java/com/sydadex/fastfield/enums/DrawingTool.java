package com.sydadex.fastfield.enums;

/**
 * Tools offered by the drawing screen. DrawingView draws the shapes; HIGHLIGHTER and ERASER are
 * pen strokes with their own paint, and PANZOOM leaves the touches to PanZoomView.
 */
public enum DrawingTool {
    PEN,
    HIGHLIGHTER,
    LINE,
    ARROW,
    RECTANGLE,
    SQUARE,
    CIRCLE,
    TRIANGLE,
    ERASER,
    PANZOOM
}
