/*
 * Keeps the first-seen and last-seen dates and turns them into one display string for the most
 * recent known sighting.
 */
package app.unit.model;

import java.text.DateFormat;
import java.util.Date;

public class SeenTimes {
    private Date firstSeen;
    private Date lastSeen;

    public SeenTimes() {

    }

    public void setUuid(String uuid) {

    }

    /**
     * Prefers lastSeen, falls back to firstSeen, and otherwise returns "-". With only firstSeen
     * set, that date is shown in the default locale's date-time style.
     */
    public String formatLastSeen() {
        if (lastSeen != null) {
            return DateFormat.getDateTimeInstance().format(lastSeen);
        } else if (firstSeen != null) {
            return DateFormat.getDateTimeInstance().format(firstSeen);
        } else {
            return "-";
        }
    }

    public void setFirstSeen(Date firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }
}
