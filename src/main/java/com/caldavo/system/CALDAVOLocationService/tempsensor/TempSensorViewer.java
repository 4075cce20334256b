/*
 * Lets a sensor view show a type's label and attach or detach one sensor.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

public interface TempSensorViewer {
    void setType(TempSensorType type);
    void setSensor(TempSensor sensor);
    void removeSensor();
}
