/*
 * Holds a medication's dose, route, name and notes plus reminder fields for one time slot.
 * TimeOfDay names four daily slots.
 */
package com.selsadex.model;

public final class Dosage {
    public String dose; public String route; String name; public String notes;
    /** Reminder times of one time slot (the ReminderSettings table). */
    public String timeSlot; public String emptyStomach; public String beforeMeal; public String afterMeal;
    public enum TimeOfDay {
        MORNING, AFTERNOON, EVENING, NIGHT
    }

    public Dosage() { }

    /**
     * Sets only the four medication fields; the reminder fields stay null.
     */
    public Dosage(String name, String dose, String route, String notes) {
        this.name = name;
        this.dose = dose;
        this.route = route;
        this.notes = notes;
    }
}
