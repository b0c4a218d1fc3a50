/*
 * Serializable trip record: start and end Location objects, distances, time and status. It also
 * has helpers that turn an existing trip into a new one or a reversed return trip. Both helpers
 * change the instance they are called on and return that same object, rather than building a
 * separate copy.
 */
package com.belrodor.android.trips.models;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Trip implements Serializable {

    public String id;
    public String companyId;
    public String userId;
    public String projectId;
    public String customerId;
    public String carId;
    public String tripNumber;
    public Date date;
    public String transportType;
    public Location startLocation;
    public Location endLocation;

    public double privateDistance;
    public double totalDistance;
    public double totalTime;

    public int status;
    public String type;
    public String description;
    public String route;


    public Date modified;
    public double endOdometer;
    public boolean logHours;

    /**
     * A new trip gets a random UUID, today's date as both date and modified, status 0 and type
     * "business". It also gets two fresh empty Locations, so callers can read address fields right
     * away.
     */
    public Trip(String companyId_, String user_id) {
        id = UUID.randomUUID().toString();
        userId = user_id;
        companyId = companyId_;
        projectId = "";
        customerId = "";
        carId = "";
        tripNumber = "";
        date = new Date();
        startLocation = new Location();
        endLocation = new Location();
        totalDistance = 0;
        totalTime = 0;
        privateDistance = 0;
        transportType = "";
        status = 0;
        type = "business";
        description = "";
        route = "";
        modified = new Date();
        endOdometer = 0;
        logHours = false;
    }

    /**
     * Set completely new ID, reset status, number and date for making new trip/return trip...
     */
    public Trip copyTrip() {
        // All other fields, including locations, route and distances, keep their current values on
        // this same instance.
        status = 0;
        id = UUID.randomUUID().toString();
        tripNumber = "";
        date = new Date();

        return this;
    }

    /**
     * Same as copy trip only that route will be empty and start location will become end location and vice versa
     */
    public Trip returnTrip() {
        // The old start is held here because startLocation is overwritten before endLocation is
        // set. Distances and description are carried over unchanged.
        Location tempLocation = startLocation;

        status = 0;
        id = UUID.randomUUID().toString();
        tripNumber = "";
        date = new Date();

        route = "";
        startLocation = endLocation;
        endLocation = tempLocation;

        return this;
    }

    /**
     * A trip counts as complete once any distance above zero has been recorded; time and status
     * are not checked.
     */
    public boolean isComplete() {
        return totalDistance > 0;
    }
}
