// Stand-in for the game's SDK proxy layer (com.myapp.sdkproxy), which calls this library.
package com.myapp.sdkproxy;

public enum AdPosition {
    TOP,
    BOTTOM
}
