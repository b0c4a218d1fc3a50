package com.belrodor.android.ui.dynamicgrid;

import java.util.List;

public class DynamicGridUtils {

    /**
     * Moves the element at from to the place to, shifting those in between: [a, b, c] with from 0
     * and to 2 gives [b, c, a].
     */
    @SuppressWarnings("unchecked")
    public static void reorder(List list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
