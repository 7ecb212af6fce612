/*
 * A plain holder filled through its setters and read through its getters. No method computes or
 * checks anything, so each value is whatever the caller set, with 0 for unset numbers and null for
 * unset strings.
 */
package com.sydadex.fastfield.fieldmodels;

/**
 * App and device details sent with each submission as formMetaData.deviceMetaData. Memory is the
 * app heap and disk the external storage, both in MB.
 */
public class DeviceInfo {
    private String appName;
    private String appVersion;
    private String device;
    /**
     * A primitive int, so an unset value reads 0 rather than null.
     */
    private int sdkInt;
    private String release;
    private String incremental;
    private String brand;
    private String manufacturer;
    private String model;
    private String product;
    /**
     * Whole megabytes in a long. Nothing here converts from bytes, so the caller divides first.
     */
    private long totalMemoryMb;
    /**
     * Nothing ties free to total, so a free value above the total is stored as given.
     */
    private long freeMemoryMb;
    private long totalDiskMb;
    private long freeDiskMb;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getSdkInt() {
        return sdkInt;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setIncremental(String incremental) {
        this.incremental = incremental;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public long getTotalMemoryMb() {
        return totalMemoryMb;
    }

    /**
     * Expects megabytes. For example, a heap limit of 268435456 bytes is divided by 1048576 and
     * set as 256.
     */
    public void setTotalMemoryMb(long totalMemoryMb) {
        this.totalMemoryMb = totalMemoryMb;
    }

    public long getFreeMemoryMb() {
        return freeMemoryMb;
    }

    public void setFreeMemoryMb(long freeMemoryMb) {
        this.freeMemoryMb = freeMemoryMb;
    }

    public long getTotalDiskMb() {
        return totalDiskMb;
    }

    public void setTotalDiskMb(long totalDiskMb) {
        // Takes the same megabyte unit as memory. For example, 536870912 bytes of storage is set
        // as 512.
        this.totalDiskMb = totalDiskMb;
    }

    public long getFreeDiskMb() {
        return freeDiskMb;
    }

    /**
     * Any long is accepted, negative values included, without a check.
     */
    public void setFreeDiskMb(long freeDiskMb) {
        this.freeDiskMb = freeDiskMb;
    }
}
