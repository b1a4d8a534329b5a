/*
 * Parses and holds a beacon's configuration as it arrives in JSON: advertising interval, transmit
 * power, RSSI thresholds and intervals for the immediate, arrival and departure distance
 * estimates, plus password, battery level and device identification strings. fromJson is the only
 * code here that fills an instance from data. It reads each value under a fixed key from the
 * constants below and passes it through the matching setter. Numeric values use boxed types, so a
 * field stays null when its key is absent or JSON null, and callers can tell "not configured"
 * apart from zero. The getters and setters do no validation or range checks.
 */
package com.dortaro.moca.proximity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain mutable holders with no shared state; every field starts as null until
 * fromJson or a setter fills it.
 */
public class BeaconSettings
{
    /**
     * Boxed so it can stay null; fromJson sets it only when "batteryLevel" is present and not JSON
     * null.
     */
    private Double _batteryLevel;
    /**
     * Filled from the optional "password" key; after fromJson it is non-null, because optString
     * yields an empty string for a missing key.
     */
    private String _password;

    /**
     * Advertising interval (period) in milliseconds.
     */
    private Integer _advertisingIntervalMs;

    /**
     * Tx power level
     */
    private Double _txPower;


    /**
     * Distance estimator parameter: immediate proximity RSSI threshold
     */
    private Double _immediateRSSI;

    /**
     * Interval in milliseconds for the immediate proximity
     */
    private Integer _immediateIntervalMs;


    /**
     * Distance estimator parameter: arrival RSSI threshold
     */
    private Double _arrivalRSSI;

    /**
     * Interval in milliseconds for arrival
     */
    private Integer _arrivalIntervalMs;


    /**
     * Distance estimator parameter: departure RSSI threshold
     */
    private Double _departureRSSI;

    /**
     * Interval in milliseconds for departure
     */
    private Integer _departureIntervalMs;

    /**
     * Like the password, these four strings are set without a guard by fromJson, so after parsing
     * they hold an empty string rather than null when their keys are missing.
     */
    private String _manufacturer;
    private String _model;
    private String _firmwareRevision;
    private String _hardwareRevision;



    public Double getBatteryLevel()
    {
        return _batteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel)
    {
        _batteryLevel = batteryLevel;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        this._password = password;
    }

    public Integer getAdvertisingIntervalMs()
    {
        return _advertisingIntervalMs;
    }

    public void setAdvertisingIntervalMs(Integer advertisingIntervalMs)
    {
        _advertisingIntervalMs = advertisingIntervalMs;
    }

    public Double getTxPower()
    {
        return _txPower;
    }

    public void setTxPower(Double txPower)
    {
        this._txPower = txPower;
    }

    public Double getImmediateRSSI()
    {
        return _immediateRSSI;
    }

    public void setImmediateRSSI(Double immediateRSSI)
    {
        this._immediateRSSI = immediateRSSI;
    }

    public Integer getImmediateIntervalMs()
    {
        return _immediateIntervalMs;
    }

    public void setImmediateIntervalMs(Integer immediateIntervalMs)
    {
        this._immediateIntervalMs = immediateIntervalMs;
    }

    public Double getArrivalRSSI()
    {
        return _arrivalRSSI;
    }

    public void setArrivalRSSI(Double arrivalRSSI)
    {
        this._arrivalRSSI = arrivalRSSI;
    }

    public Integer getArrivalIntervalMs()
    {
        return _arrivalIntervalMs;
    }

    public void setArrivalIntervalMs(Integer arrivalIntervalMs)
    {
        this._arrivalIntervalMs = arrivalIntervalMs;
    }

    public Double getDepartureRSSI()
    {
        return _departureRSSI;
    }

    public void setDepartureRSSI(Double departureRSSI)
    {
        this._departureRSSI = departureRSSI;
    }

    public Integer getDepartureIntervalMs()
    {
        return _departureIntervalMs;
    }

    public void setDepartureIntervalMs(Integer departureIntervalMs)
    {
        this._departureIntervalMs = departureIntervalMs;
    }

    public String getManufacturer()
    {
        return _manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this._manufacturer = manufacturer;
    }

    public String getModel()
    {
        return _model;
    }

    public void setModel(String model)
    {
        this._model = model;
    }

    public String getFirmwareRevision()
    {
        return _firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision)
    {
        this._firmwareRevision = firmwareRevision;
    }

    public String getHardwareRevision()
    {
        return _hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision)
    {
        this._hardwareRevision = hardwareRevision;
    }



    /**
     * Key names read by fromJson; they are package-visible, so other classes in this package can
     * refer to the same names.
     */
    static final String MOCA_BS_ADV_INTERVAL_MS_KEY = "advertisingIntervalMs";
    static final String MOCA_BS_PASSWORD_KEY = "password";
    /**
     * The transmit power is read from "powerLevel", not from a key matching the field name, so
     * changing this constant changes which JSON member feeds setTxPower.
     */
    static final String MOCA_BS_TX_POWER_KEY = "powerLevel";

    static final String MOCA_BS_IMMEDIATE_RSSI_KEY = "immediateRSSI";
    static final String MOCA_BS_IMMEDIATE_INTERVAL_MS_KEY = "immediateIntervalMs";

    static final String MOCA_BS_ARRIVAL_RSSI_KEY = "arrivalRSSI";
    static final String MOCA_BS_ARRIVAL_INTERVAL_MS_KEY = "arrivalIntervalMs";

    static final String MOCA_BS_DEPARTURE_RSSI_KEY = "departureRSSI";
    static final String MOCA_BS_DEPARTURE_INTERVAL_MS_KEY = "departureIntervalMs";

    static final String MOCA_BS_MANUFACTURER_KEY = "manufacturer";
    static final String MOCA_BS_MODEL_KEY = "model";
    static final String MOCA_BS_FIRMWARE_REVISION_KEY = "firmwareRevision";
    static final String MOCA_BS_HARDWARE_REVISION_KEY = "hardwareRevision";

    static final String MOCA_BS_BATTERY_LEVEL_KEY = "batteryLevel";


    /**
     * Builds a fresh instance on each call and only reads the input. Each numeric key is guarded
     * by isNull, so a missing member or JSON null leaves the field null. A value that is present
     * but not numeric makes getDouble or getInt throw JSONException, which abandons the whole
     * parse. Example: {"powerLevel": -12, "arrivalRSSI": null} gives txPower -12.0 and arrivalRSSI
     * null, with every other number null.
     */
    public static BeaconSettings fromJson(JSONObject json) throws JSONException
    {
        BeaconSettings bs = new BeaconSettings();

        if (!json.isNull(MOCA_BS_TX_POWER_KEY))
        {
            bs.setTxPower(json.getDouble(MOCA_BS_TX_POWER_KEY));
        }

        if (!json.isNull(MOCA_BS_IMMEDIATE_RSSI_KEY))
        {
            bs.setImmediateRSSI(json.getDouble(MOCA_BS_IMMEDIATE_RSSI_KEY));
        }

        if (!json.isNull(MOCA_BS_ARRIVAL_RSSI_KEY))
        {
            bs.setArrivalRSSI(json.getDouble(MOCA_BS_ARRIVAL_RSSI_KEY));
        }

        if (!json.isNull(MOCA_BS_DEPARTURE_RSSI_KEY))
        {
            bs.setDepartureRSSI(json.getDouble(MOCA_BS_DEPARTURE_RSSI_KEY));
        }

        if (!json.isNull(MOCA_BS_ADV_INTERVAL_MS_KEY))
        {
            // The intervals go through getInt, so they must be readable as numbers in the JSON;
            // anything else throws and aborts parsing.
            bs.setAdvertisingIntervalMs(json.getInt(MOCA_BS_ADV_INTERVAL_MS_KEY));
        }

        if (!json.isNull(MOCA_BS_IMMEDIATE_INTERVAL_MS_KEY))
        {
            bs.setImmediateIntervalMs(json.getInt(MOCA_BS_IMMEDIATE_INTERVAL_MS_KEY));
        }

        if (!json.isNull(MOCA_BS_ARRIVAL_INTERVAL_MS_KEY))
        {
            bs.setArrivalIntervalMs(json.getInt(MOCA_BS_ARRIVAL_INTERVAL_MS_KEY));
        }

        if (!json.isNull(MOCA_BS_DEPARTURE_INTERVAL_MS_KEY))
        {
            bs.setDepartureIntervalMs(json.getInt(MOCA_BS_DEPARTURE_INTERVAL_MS_KEY));
        }

        // These five calls run without a guard; optString does not throw, so a missing string
        // member cannot fail the parse.
        bs.setPassword(json.optString(MOCA_BS_PASSWORD_KEY));
        bs.setManufacturer(json.optString(MOCA_BS_MANUFACTURER_KEY));
        bs.setModel(json.optString(MOCA_BS_MODEL_KEY));
        bs.setFirmwareRevision(json.optString(MOCA_BS_FIRMWARE_REVISION_KEY));
        bs.setHardwareRevision(json.optString(MOCA_BS_HARDWARE_REVISION_KEY));

        // Battery level follows the same guarded pattern as the other numbers, so null means the
        // data carried no battery value.
        if (!json.isNull(MOCA_BS_BATTERY_LEVEL_KEY))
        {
            bs.setBatteryLevel(json.getDouble(MOCA_BS_BATTERY_LEVEL_KEY));
        }

        return bs;
    }
}
