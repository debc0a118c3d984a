/*
 * A Jackson-mapped bean for a device: the server's properties fill the fields, unknown ones are
 * dropped, and the extra row data is set later through setters. Fields with a getter but no
 * setter, such as category, model and phone, are still filled through the field itself.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A tracked vehicle as the server sends it. The device list also keeps in it the row's address,
 * speed, fix time and status icon, taken from the vehicle's last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    /**
     * A primitive long, so a device parsed without "id" has id 0.
     */
    private long id;
    private String name;
    private String status;
    private String category;
    private long positionId;
    /**
     * Stays null when the JSON has no value, and the details screen then shows empty text.
     */
    private Date lastUpdate;
    private String model;
    private String phone;
    private String address;
    /**
     * A primitive, so a missing or null speed reads as 0.0, not as absent.
     */
    private double speed;
    private Date fixTime;
    private int imageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
