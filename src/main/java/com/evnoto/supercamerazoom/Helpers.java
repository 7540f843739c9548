package com.evnoto.supercamerazoom;

public class Helpers
{
    // picture turn added to the display orientation: 0 or 180
    public static int rotate = 0;
    // camera id of the preview, 0 the back one
    public static int c_prev = 0;
}
