/*
 * Describes one settings entry: its id, display name, icon and the activity class name as a
 * string.
 */
package com.belrodor.android.common.models;

public class GekkoSettings {

    public String settingsId;
    public String settingsName;
    public String settingsIcon;
    public String activityClassName;

    public GekkoSettings() {
        settingsId          = "";
        settingsName        = "";
        settingsIcon        = "";
        activityClassName   = "";
   }

    /**
     * Returns settingsName, so views that render items through toString show the name.
     */
    @Override
    public String toString() {
        return this.settingsName;
    }

}
