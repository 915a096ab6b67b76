/*
 * Plain data holder for one unit: its UUID, MAC, name, activation and last-seen dates, and its
 * alerts. The two date getters turn each date into display text and give "-" when the date is
 * unset.
 */
package app.unit.model;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Unit {
	private String uuid;
	private String mac;
	private String name;
	private Date activatedAt;
	private Date lastSeen;
    /**
     * Starts as an empty list, so getAlerts returns null only after setAlerts is given null.
     * setAlerts stores the given list itself, not a copy.
     */
    private List<Alert> alerts = new ArrayList<>();

	public Unit() {
		
	}

    public List<Alert> getAlerts() {
        return alerts;
    }

    /**
     * Formats with DateFormat's default date-time style for the device locale, so the text varies
     * by locale.
     */
    public String getActivatedAtText() {
        if (activatedAt == null) {
            return "-";
        } else {
            return DateFormat.getDateTimeInstance().format(activatedAt);
        }
    }

    public String getLastSeenText() {
        if (lastSeen == null) {
            return "-";
        } else {
            return DateFormat.getDateTimeInstance().format(lastSeen);
        }
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void setActivatedAt(Date activatedAt) {
        this.activatedAt = activatedAt;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
