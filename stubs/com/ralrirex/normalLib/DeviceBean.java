package com.ralrirex.normalLib;

/**
 * Part of the replacement for the maker's BLE library (not served): one row of the device table.
 */
public class DeviceBean {
    public String btAddr;
    public String name;
    /** 0 found, 1 chosen to connect, 2 connected. */
    public int isChoose;
}
