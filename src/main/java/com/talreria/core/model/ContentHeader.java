/*
 * A plain holder for one entry header, filled by ResourceManager.loadCategoryContentList from a
 * contentHeader element's attributes and kept in the list of the CategoryContent it was read
 * under. Setters store their argument as given, with no checks.
 */
package com.talreria.core.model;

import java.util.Date;

/**
 * The header of one content entry, with the place and time at which it is notified.
 */
public class ContentHeader {

	private String cid;
	private String title;
	private String summary;
	/**
	 * Set from the latitude attribute through Double.parseDouble, so a missing or non-numeric
	 * attribute fails the whole load instead of leaving 0.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Both radii stay as the attribute's text; nothing here turns them into numbers.
	 */
	private String zoomRadius;
	private String secondaryZoomRadius;
	private int intervalToSecondaryRadius;
	/**
	 * Parsed with the pattern yyyy-MM-dd HH:mm, so the time is known to the minute only.
	 */
	private Date pushDate;
	private boolean viewed;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getZoomRadius() {
		return zoomRadius;
	}

	public void setZoomRadius(String zoomRadius) {
		this.zoomRadius = zoomRadius;
	}

	public String getSecondaryZoomRadius() {
		return secondaryZoomRadius;
	}

	public void setSecondaryZoomRadius(String secondaryZoomRadius) {
		this.secondaryZoomRadius = secondaryZoomRadius;
	}

	public int getIntervalToSecondaryRadius() {
		return intervalToSecondaryRadius;
	}

	public void setIntervalToSecondaryRadius(int intervalToSecondaryRadius) {
		this.intervalToSecondaryRadius = intervalToSecondaryRadius;
	}

	public Date getPushDate() {
		return pushDate;
	}

	public void setPushDate(Date pushDate) {
		this.pushDate = pushDate;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}
