/*
 * Classifies sensors into four kinds by the suffix of their name and gives each a display label
 * and a branch number from 1 to 4; parse picks the first kind whose pattern matches the whole
 * name.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

public enum TempSensorType {

    /**
     * Each pattern needs at least one character before the suffix: "T1_03" parses as FREEZER,
     * while "_01" matches nothing.
     */
    FROZEN_ITEM("冷凍製品", Pattern.compile(".+_01$"),  1),
    REFRIGERATED_ITEM("冷蔵製品", Pattern.compile(".+_02$"), 2),
    FREEZER("冷凍庫内", Pattern.compile(".+_03$"), 3),
    REFRIGERATOR("冷蔵庫内", Pattern.compile(".+_04$"), 4),
    ;

    private final String displayName;
    private final Pattern pattern;
    private final int branchNo;

    public static Optional<TempSensorType> parse(String name) {
        return Arrays.stream(TempSensorType.values())
                .filter(e -> e.isMatch(name))
                .findFirst();
    }

    TempSensorType(String displayName, Pattern pattern, int branchNo) {
        this.displayName = displayName;
        this.pattern = pattern;
        this.branchNo = branchNo;
    }

    public String getDisplayName() {
        return displayName;
    }

    private boolean isMatch(String name) {
        return pattern.matcher(name).matches();
    }

    public int getBranchNo() {
        return branchNo;
    }
}
