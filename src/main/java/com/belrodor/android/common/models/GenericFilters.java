/*
 * Holds two boolean filter flags, both false by default; AppFilters shares them across areas.
 */
package com.belrodor.android.common.models;

public class GenericFilters {

    public boolean onlyPositive;
    public boolean onlyUnassigned;

    public GenericFilters() {
        onlyPositive = false;
        onlyUnassigned = false;
    }
}
