/*
 * Task type identifiers that the two processors register through supportTaskType.
 */
package com.rallavex.tse.tasks.can;

public class CanTaskType {
    public final static String MV = "CAN_MV";
    public final static String TABLE = "CAN_DATASET";
}
